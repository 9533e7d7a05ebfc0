/*
 * Runs the app's launcher activity under Robolectric and drives it as a user would, with
 * accelerometer readings, screen touches, the score button and options-menu items. It then checks
 * the score text, the saved preference, which sound players are playing, the animation frames and
 * whether the activity is registered for sensor events. Before each test, setup clears the static
 * bank total, gives every sound a duration and adds an accelerometer. Each test must call start()
 * before any other helper, because start() sets the controller and resets x.
 */
package fr.ellatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Ecran2 as the launcher starts it, with Robolectric as the phone: an accelerometer in the
 * SensorManager and a decoder stand-in that knows every sound (5 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class Ecran2Test {

	/**
	 * Robolectric's application context, shared by the launcher lookup, the sensor manager and the
	 * preference reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SensorManager sensorManager = context.getSystemService(SensorManager.class);
	private Sensor accelerometer;
	/**
	 * Kept so that tests can pause, resume and destroy the activity that start() built.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * The last x value that shake() sent, so each shake gives a change relative to it.
	 */
	private float x;

	@Before
	public void phone() throws Exception {
		// a new process: the static total starts at 0
		Field total = Ecran2.class.getDeclaredField("totalInBank");
		// The field is static, so setInt takes null as its instance; without this reset, a total
		// banked in one test could carry into the next.
		total.setAccessible(true);
		total.setInt(null, 0);
		// The two arguments are a 5000 ms duration and a preparation delay of 0, so prepare
		// finishes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The sensor is added here, before start(), so the activity finds an accelerometer when it
		// registers its listener.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
	}

	/** Starts the activity that the manifest's launcher entry names. */
	private Ecran2 start() throws Exception {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage("fr.ellatra");
		// If the launcher names some other activity, the cast to Ecran2 below throws
		// ClassCastException and the test fails.
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs the activity through create, start, resume and visible, like a normal
		// launch.
		controller = Robolectric.buildActivity(activity, launcher).setup();
		x = 0;
		return (Ecran2) controller.get();
	}

	/** One accelerometer reading, 1 s after the last: a change of d gives the speed 10 * d. */
	private void shake(float d) {
		// Idling first runs any due posted tasks and puts a full second between this reading and
		// the previous one.
		idle();
		x += d;
		reading(x);
	}

	/**
	 * The parameter hides the field, so a direct reading(...) call leaves the x used by shake()
	 * unchanged.
	 */
	private void reading(float x) {
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 0}).build());
	}

	/** A new Ecran2, its first reading, a shake of d and a touch. */
	private Ecran2 startAndBank(float d) throws Exception {
		Ecran2 ecran = start();
		// The first reading only sets a baseline, with no change to measure.
		shake(0);
		shake(d);
		touch(ecran);
		return ecran;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(Ecran2 ecran) {
		// The arguments are downTime 0, eventTime 0, ACTION_DOWN at (1, 1) and metaState 0, a
		// single press.
		ecran.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private String score(Ecran2 ecran) {
		return ((Button) ecran.findViewById(R.id.ButtonScore)).getText().toString();
	}

	private String saved(Ecran2 ecran) {
		// Null until the activity has saved a score.
		return ecran.getPreferences(Context.MODE_PRIVATE).getString("score", null);
	}

	private MediaPlayer player(Ecran2 ecran, String name) throws Exception {
		// If the field is renamed, lookup by name throws NoSuchFieldException.
		Field field = Ecran2.class.getDeclaredField(name);
		field.setAccessible(true);
		return (MediaPlayer) field.get(ecran);
	}

	private int firstFrame(Ecran2 ecran) {
		AnimationDrawable animation = (AnimationDrawable) ecran.findViewById(R.id.dollar).getBackground();
		// Gives the drawable resource that the animation's first frame was inflated from.
		return shadowOf(animation.getFrame(0)).getCreatedFromResId();
	}

	/** The menu key, then the item. */
	private void menu(Ecran2 ecran, int item) {
		// Triggers the item directly, as if it were picked from the options menu, without showing
		// the menu.
		ecran.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
	}

	@Test
	public void launcherOpensEcran2FullScreen() throws Exception {
		Ecran2 ecran = start();
		assertTrue(ecran.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((ecran.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, ecran.findViewById(R.id.TextView02).getVisibility());
		assertEquals(R.drawable.anim1, shadowOf(ecran.findViewById(R.id.dollar).getBackground()).getCreatedFromResId());
		assertEquals("0", score(ecran));
		// assertNotEquals lets both INVISIBLE and GONE pass.
		assertNotEquals(View.VISIBLE, ecran.findViewById(R.id.ButtonScore).getVisibility());
		assertNotEquals(View.VISIBLE, ecran.findViewById(R.id.inBankAccount).getVisibility());
	}

	@Test
	public void shakeSpeedsGiveTheirAmountSoundAndAnimation() throws Exception {
		Ecran2 ecran = start();
		shake(0);
		shake(10);
		reading(x + 150); // within 100 ms: not counted
		touch(ecran);
		assertEquals("0", score(ecran));
		assertFalse(player(ecran, "mediaPlayerBillet1").isPlaying());
		assertEquals(View.GONE, ecran.findViewById(R.id.TextView02).getVisibility());
		assertEquals(View.VISIBLE, ecran.findViewById(R.id.inBankAccount).getVisibility());
		assertEquals(View.VISIBLE, ecran.findViewById(R.id.ButtonScore).getVisibility());

		// Each row holds a change, the player field it sounds, the first-frame resource and the
		// score after the next touch. The score builds as 100, then 100 + 300 = 400, then 400 +
		// 600 = 1000.
		Object[][] bands = {
				{45f, "mediaPlayerBillet1", R.drawable.dollar_1, 100},
				{80f, "mediaPlayerBillet2", R.drawable.dollar_3, 400},
				{150f, "mediaPlayerBillet3", R.drawable.dollar_5, 1000}};
		for (Object[] band : bands) {
			shake((Float) band[0]);
			assertTrue(player(ecran, (String) band[1]).isPlaying());
			assertEquals(band[2], firstFrame(ecran));
			touch(ecran);
			assertEquals(String.valueOf(band[3]), score(ecran));
		}
	}

	@Test
	public void listenerIsOffWhileTheAnimationRunsAndWhilePaused() throws Exception {
		Ecran2 ecran = start();
		shake(0);
		shake(45);
		// A counted shake removes the listener at once, and it must be back after 300 ms of looper
		// time.
		assertFalse(shadowOf(sensorManager).hasListener(ecran));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(shadowOf(sensorManager).hasListener(ecran));
		controller.pause();
		assertFalse(shadowOf(sensorManager).hasListener(ecran));
		controller.resume();
		assertTrue(shadowOf(sensorManager).hasListener(ecran));

		shake(0);
		shake(45);
		// The animation's end, which comes during idle() below, must not register the listener
		// again while the activity is paused.
		controller.pause(); // before the animation ends
		idle();
		assertFalse(shadowOf(sensorManager).hasListener(ecran));
		controller.resume();
		assertTrue(shadowOf(sensorManager).hasListener(ecran));
	}

	@Test
	public void repeatedMediumShakeSoundsAgain() throws Exception {
		Ecran2 ecran = start();
		// as on a phone, a call that the player's state forbids puts it in its error state
		shadowOf(player(ecran, "mediaPlayerBillet2")).setInvalidStateBehavior(EMULATE);
		shake(0);
		shake(80);
		// A change of -80 must sound the medium player again, so the band depends on the size of
		// the change and not its sign.
		shake(-80);
		// idle() runs the tasks that are already due without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player(ecran, "mediaPlayerBillet2").isPlaying());
	}

	@Test
	public void firstTouchAfterAShakeBanksItsAmountOnce() throws Exception {
		Ecran2 ecran = startAndBank(150);
		assertEquals("600", score(ecran));
		assertEquals("600", saved(ecran));
		assertTrue(player(ecran, "mediaPlayerCaisse").isPlaying());
		assertEquals(R.drawable.dollar_6, firstFrame(ecran));
		// A second touch with no shake in between must not add the 600 again.
		touch(ecran);
		assertEquals("600", score(ecran));
		assertEquals("600", saved(ecran));
	}

	@Test
	public void newEcran2KeepsTheSavedTotal() throws Exception {
		Ecran2 ecran = startAndBank(150);
		// Lets the tasks posted by the bank run before the activity is torn down.
		idle();
		controller.pause().stop().destroy();

		ecran = start();
		// The new activity shows 600 before any shake, and a touch alone adds nothing.
		assertEquals("600", score(ecran));
		touch(ecran);
		assertEquals("600", score(ecran));
		shake(0);
		shake(80);
		touch(ecran);
		// 600 plus the 300 from a change of 80 gives 900.
		assertEquals("900", score(ecran));
		assertEquals("900", saved(ecran));
	}

	@Test
	public void scoreButtonResetsTheScore() throws Exception {
		Ecran2 ecran = startAndBank(150);
		ecran.findViewById(R.id.ButtonScore).performClick();
		assertEquals("0", score(ecran));
		assertEquals("0", saved(ecran));
		// x is still 150 from startAndBank, so this reading of 195 is a change of 45 without a new
		// baseline.
		shake(45);
		touch(ecran);
		assertEquals("100", score(ecran));
	}

	@Test
	public void aboutShowsTheToast() throws Exception {
		menu(start(), R.id.about);
		assertEquals("By studio.example", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherAppsOpensTheChosenMarketPage() throws Exception {
		Ecran2 ecran = start();
		menu(ecran, R.id.autresApplisId);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Other Applications:", dialog.getTitle().toString());
		assertEquals(3, dialog.getItems().length);
		// Item indices start at 0, so 2 is the third of the three entries.
		dialog.clickOnItem(2);
		// getNextStartedActivity takes the oldest started intent off the activity's queue.
		Intent market = shadowOf(ecran).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.studio.fps", market.getDataString());
	}

	@Test
	public void shareOpensAChooserForThePlainText() throws Exception {
		Ecran2 ecran = start();
		menu(ecran, R.id.share);
		Intent chooser = shadowOf(ecran).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(ecran.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(ecran.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned text = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(text.toString().contains(ecran.getString(R.string.share_message)));
		// The text's first URLSpan must link to a store details page.
		assertTrue(text.getSpans(0, text.length(), URLSpan.class)[0].getURL().contains("details?id="));
	}
}
