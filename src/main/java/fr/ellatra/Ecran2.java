/*
 * Turns shaking the phone into a money game: accelerometer readings become a shake speed, which
 * picks one of three amounts, plays a banknote sound and runs a frame animation on the dollar
 * image. A touch then adds the last amount to a running bank total, which is saved as a string
 * under "score" in the activity's private preferences and shown on a button that resets it when
 * clicked. The accelerometer listener is registered in onCreate and onResume, dropped in onPause,
 * and dropped during each animation until the animation's finish callback registers it again. The
 * options menu shows a toast, a list of store links or a share chooser.
 */
package fr.ellatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Ecran2 extends Activity implements SensorEventListener{
	
	/**
	 * Thresholds for the value computed in onSensorChanged (summed axis change per millisecond,
	 * times 10000), not for raw acceleration.
	 */
	private static final int SOFT_SHAKE = 350;
	private static final int INTERMEDIAIRE_SHAKE = 550;
	private static final int HARD_SHAKE = 1150;
	
	private ImageView dollar;
	/**
	 * False after each shake that lands in a band and true after a touch has banked it, so a
	 * shake's amount is added at most once.
	 */
	private boolean puttedInBank;
	/**
	 * The last shake's amount, 0 until this activity's first shake.
	 */
	private int sommeObtenue;
	/**
	 * Static, so it is shared by every instance in the process; onCreate reloads it from
	 * preferences when a saved score exists.
	 */
	private static int totalInBank;
	
	private SensorManager sensorMgr;
	/**
	 * Readings from the previous accepted event; they start at 0, so the first accepted event
	 * compares against zero.
	 */
	private float last_x, last_y, last_z;
	
	private MediaPlayer mediaPlayerBillet1;
	private MediaPlayer mediaPlayerBillet2;
	private MediaPlayer mediaPlayerBillet3; 
	private MediaPlayer mediaPlayerCaisse;
	private Button buttonScore;
	private TextView inBankAccount;
	private TextView txtInitial;
	private Sensor mAccelerometer;
	private float x, y, z;
	/**
	 * Starting at -1 lets the first event pass the 100 ms gate, and its very large time difference
	 * yields a speed near 0.
	 */
	private long lastUpdate = -1;
	private boolean loaded;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.ecran2);
	    
		dollar = (ImageView)findViewById(R.id.dollar);
		// anim1 is also the background that registerAnimation casts to an AnimationDrawable.
		dollar.setBackgroundResource(R.drawable.anim1);
		
		/** Create MediaPlayer instance with a resource audio **/
		mediaPlayerCaisse = MediaPlayer.create(this,R.raw.argent_caisse);
	    mediaPlayerBillet1 = MediaPlayer.create(this,R.raw.billet_main1);
	    mediaPlayerBillet2 = MediaPlayer.create(this,R.raw.billet_main2);
	    mediaPlayerBillet3 = MediaPlayer.create(this,R.raw.billet_main3);
	    
	    /** Start playing again once the player is prepared, after the first shake **/
	    mediaPlayerBillet1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mp) {
		      if(loaded) mediaPlayerBillet1.start();
		    }
		  });
	    
	    mediaPlayerBillet2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mp) {
		      if(loaded) mediaPlayerBillet2.start();
		    }
		  });
	    
	    mediaPlayerBillet3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mp) {
		      if(loaded) mediaPlayerBillet3.start();
		    }
		  });
	    
		/** Init the SensorManager - The motion detection of the device **/ 
		startMotionDetection();
		
		/** Init the button score and the intial view 
		*  with the value of the click score and the shared preference 
		*  or 0 if no preference is set
		**/
		buttonScore = (Button)findViewById(R.id.ButtonScore);
		// Clearing sets both the shown text and the stored "score" to 0; totalInBank is zeroed
		// too, so later touches add to 0.
		buttonScore.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// reset to 0 for the display and for the variable calcul
				buttonScore.setText(String.valueOf(0));
				totalInBank = 0;
				// Reset the shared preference
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("score",
				String.valueOf(0));
				editor.commit();
			}
		});
		// Without a saved score the display shows 0 and totalInBank keeps its current static
		// value.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Get value for the inBank display
		if(settings.getString("score", "")!="")
		{
			buttonScore.setText(settings.getString("score", ""));
			// Integer.valueOf throws NumberFormatException if the stored text is not a whole
			// number; the code here only ever stores String.valueOf of an int.
			totalInBank = Integer.valueOf(settings.getString("score", ""));
		}
		else
			buttonScore.setText(String.valueOf(0));
	}
	
	/**
	 * A player that is still playing is stopped and asynchronously re-prepared. Its onPrepared
	 * listener then starts it again once loaded is true. Any other player starts at once.
	 */
	private void play(MediaPlayer mp) {
		// Stopping and re-preparing restarts the sound from the start, instead of ignoring a shake
		// while the clip is still playing.
		if (mp.isPlaying()) {
			mp.stop();
			try {
				mp.prepareAsync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			mp.start();
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnTouchedEvent;

		// Only the press of a touch counts, and only when the last shake is not yet banked. Before
		// any shake sommeObtenue is 0, so the first touch adds nothing but still plays the till
		// sound and sets puttedInBank.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& !puttedInBank) {
			totalInBank = totalInBank + sommeObtenue;
			buttonScore.setText(String.valueOf(totalInBank));
			
			mediaPlayerCaisse.start();
			// Only 300 and 600 get a banking animation; a 100 amount just updates the total and
			// plays the sound.
			switch (sommeObtenue) {
				case 300:
					animate(R.id.dollar, R.drawable.anim21);
					break;
				case 600:
					animate(R.id.dollar, R.drawable.anim31);
					default:
						break;
			}
			// Save value in shared preference
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("score",
									String.valueOf(totalInBank));
			editor.commit();
			puttedInBank = true;
			returnTouchedEvent = true;
		}else {
			returnTouchedEvent = super.onTouchEvent(event);
		}
		return returnTouchedEvent;
	}
	
	private void startMotionDetection() {
		// On met un listener sur le Sensor
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// registerListener returns false when the sensor cannot be registered, e.g. when
		// getDefaultSensor found no accelerometer.
		boolean accelSupported = sensorMgr.registerListener(this,
				mAccelerometer, SensorManager.SENSOR_DELAY_UI);

		if (!accelSupported) {
			// no accelerometer on this device
			sensorMgr.unregisterListener(this);
		}
	}

	protected void onPause() {
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
			// Nulling the manager tells the animation finish callback not to register again while
			// paused; onResume fetches it anew.
			sensorMgr = null;
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The players are created in onCreate, so they are released only when the activity is
		// destroyed, not on pause.
		mediaPlayerCaisse.release();
		mediaPlayerBillet1.release();
		mediaPlayerBillet2.release();
		mediaPlayerBillet3.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// register this class as a listener for the accelerometer sensor
		sensorMgr.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Whatever configuration arrives, the activity asks to be shown in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override 
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		
		// Events less than or equal to 100 ms after the last accepted one are dropped without
		// updating the stored readings.
		long curTime = System.currentTimeMillis();
	      // only allow one update every 100ms.
        if ((curTime - lastUpdate) > 100) {
          long diffTime = (curTime - lastUpdate);
          lastUpdate = curTime;

          x = event.values[SensorManager.DATA_X];
          y = event.values[SensorManager.DATA_Y];
          z = event.values[SensorManager.DATA_Z];

          // Sums the three axes before differencing, so opposite changes on two axes can cancel.
          // Example: the sum moves from 9.8 to 15.3 in 100 ms, giving 5.5 / 100 * 10000 = 550.
          float speed = Math.abs(x+y+z - last_x - last_y - last_z)/ diffTime * 10000;

           // The views are looked up again on each accepted event; the first such event swaps the
           // hint text for the bank display and score button.
           txtInitial = (TextView)findViewById(R.id.TextView02);
           inBankAccount = (TextView)findViewById(R.id.inBankAccount);
           
           // Hide the initial text when start to shake
           if(txtInitial.getVisibility() != View.GONE)
         {
           	txtInitial.setVisibility(View.GONE);
           	inBankAccount.setVisibility(View.VISIBLE);
           	buttonScore.setVisibility(View.VISIBLE);
         }
	            // Bounds are strict, so a speed of exactly 350, 550 or 1150 matches no band and
	            // leaves the amount and banked flag unchanged. Example: 550 from the trace above
	            // picks nothing, while 551 picks the 300 band.
	            if (speed < INTERMEDIAIRE_SHAKE && speed > SOFT_SHAKE) {
					play(mediaPlayerBillet1);
					animate(R.id.dollar, R.drawable.anim1);
					sommeObtenue = 100;
					puttedInBank = false;
					// Every band sets loaded. Until then, the prepared listeners do not restart
					// playback.
					loaded = true;
	            }else if (speed < HARD_SHAKE && speed > INTERMEDIAIRE_SHAKE) {
					play(mediaPlayerBillet2);
					animate(R.id.dollar, R.drawable.anim2);
					sommeObtenue = 300;
					puttedInBank = false;
					loaded = true;
	            }else if(speed > HARD_SHAKE){
					play(mediaPlayerBillet3);
					animate(R.id.dollar, R.drawable.anim3);
					sommeObtenue = 600;
					puttedInBank = false;
					loaded = true;
	            }

                // Stored on every accepted event, even when no band matched, so the next speed is
                // measured from this reading.
                last_x = x;
                last_y = y;
                last_z = z;
	        }
        }
	
	/**
	 * The listener is unregistered while the animation runs and registered again by the finish
	 * callback, unless the activity is paused by then. This keeps new shakes from restarting the
	 * animation or changing the amount mid-play.
	 */
	private void animate(int imageId, int animationID) {		

		Runnable toRun = new Runnable() {
			public void run() {
				// paused meanwhile: onResume registers again
				if (sensorMgr != null)
				sensorMgr.registerListener(Ecran2.this,mAccelerometer,
	            SensorManager.SENSOR_DELAY_UI);
			}
		};
		// Assumes sensorMgr is not null, which holds while the activity is resumed; onPause is the
		// only place that sets it to null.
		sensorMgr.unregisterListener(this);
		ImageView imgView = (ImageView) findViewById(imageId);
		imgView.setVisibility(View.VISIBLE);
		imgView.setBackgroundResource(animationID);
		registerAnimation(imageId, toRun);
	}

	private void registerAnimation(int imageId, Runnable run) {
		ImageView imgView = (ImageView) findViewById(imageId);
		// The background set just before is wrapped in CustomAnimationDrawable, which takes the
		// finish callback; the cast fails if that background is not an AnimationDrawable.
		CustomAnimationDrawable aniDrawable = new CustomAnimationDrawable(
				(AnimationDrawable) imgView.getBackground());
		imgView.setBackgroundDrawable(aniDrawable);
		aniDrawable.setOnFinishCallback(run);
		// The wrapper is new on each call, so it is normally not running yet and starts here.
		if (!aniDrawable.isRunning()) {
			aniDrawable.start();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected;
		// Each handled menu item returns true; other ids are handed to the superclass.
		switch (item.getItemId()) {
		case R.id.about:
			showAbout();
			itemSelected = true;
			break;
		case R.id.autresApplisId:
			showListApp();
			itemSelected = true;
			break;
		case R.id.share:
			share();
			itemSelected = true;
			break;
		default:
			itemSelected = super.onContextItemSelected(item);			
		}
		return itemSelected;	
	}
	
	private void showListApp() {
		// The dialog positions 0 to 2 map to the three store pages in the switch below; any other
		// position opens nothing.
		final CharSequence[] items = { "Table Bell", "Fingerprint Compatibility", "Hand gun Reality fps" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Other Applications:");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					openAppDetailsPage("market://details?id=com.example.studio");
					break;
				case 1:
					openAppDetailsPage("market://details?id=com.example.studio.seduction");
					break;
				case 2:
					openAppDetailsPage("market://details?id=com.example.studio.fps");
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * startActivity throws ActivityNotFoundException if no installed app handles this market: URI.
	 */
	private void openAppDetailsPage(String uri) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(uri));
		startActivity(marketIntent);
	}

	private void showAbout() {
		Toast.makeText(getApplicationContext(),"By studio.example",Toast.LENGTH_LONG).show();
	}

	private void share() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.app_name));
		// Html.fromHtml turns the markup into styled text, so the link's address is carried as a
		// span, not as literal text.
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html
				.fromHtml("<p>"
						+ getString(R.string.share_message)
						+ " <a href=\"https://market.android.com/details?id=com.example.studio.seduction\">download from android market</a></p>"));
		// The chooser lets the user pick the app that receives the plain text share.
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.share)));
	}
}
