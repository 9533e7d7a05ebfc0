package fr.ellatra;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Plays the frames of the given AnimationDrawable, with their durations, and runs the finish
 * callback once when the last frame has had its time.
 */
public class CustomAnimationDrawable extends AnimationDrawable {

	/**
	 * Null until setOnFinishCallback is called, and start() posts whatever is stored at that
	 * moment.
	 */
	private Runnable onFinishCallback;

	public CustomAnimationDrawable(AnimationDrawable aniDrawable) {
		for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
			addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
		}
		setOneShot(aniDrawable.isOneShot());
	}

	public void setOnFinishCallback(Runnable run) {
		onFinishCallback = run;
	}

	@Override
	public void start() {
		super.start();
		int totalDuration = 0;
		for (int i = 0; i < getNumberOfFrames(); i++) {
			totalDuration += getDuration(i);
		}
		// The callback fires after the summed frame durations, e.g. frames of 100 and 200 ms give
		// 300 ms.
		new Handler().postDelayed(onFinishCallback, totalDuration);
	}
}
