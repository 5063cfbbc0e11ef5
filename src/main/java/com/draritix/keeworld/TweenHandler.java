/*
 * Plays frame animations on one of three overlay ImageViews found in a container, then hides the
 * view and calls a listener. A play call sets the view's background and posts a start task after
 * 100 ms. The start task shows the view, starts the background if it is an AnimationDrawable, and
 * posts a stop task for the run length. The stop task hides the view, calls the listener and stops
 * the animation. All tasks run on one Handler, bound to the thread that constructs the
 * TweenHandler.
 */
package com.draritix.keeworld;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ThemeManager.ThemeAction;
import com.draritix.keeworld.pocket.PocketItem;

public class TweenHandler {

	public static final int LOCATION_TOPLEFT = 1;
	public static final int LOCATION_TOPRIGHT = 2;
	public static final int LOCATION_BOTTOMLEFT = 3;
	/**
	 * No view is mapped to this location, so every call that uses it logs a warning and returns.
	 */
	public static final int LOCATION_SCROLL = 4;

	private static final String LOG_NO_IMG_ = TweenHandler.class.getName() + ".playAnimation(): no ImageView for location: %d";

	private ImageView mImageTL;
	private ImageView mImageBL;
	private ImageView mImageTR;

	/**
	 * Uses the looper of the constructing thread, so that thread must have one, as the UI thread
	 * does.
	 */
	private Handler mHandler = new Handler();
	private long mStartDelay;
	private long mStopDelay;

	public TweenHandler(ViewGroup containerView) {

		// XXX: What about making this more configurable and loosely coupled?
		mImageTL = (ImageView)containerView.findViewById(R.id.tween_layer_tl);
		mImageTR = (ImageView)containerView.findViewById(R.id.tween_layer_tr);
		mImageBL = (ImageView)containerView.findViewById(R.id.tween_layer_bl);

		// Both delays are in milliseconds: a start waits 100 ms, and an explicit stop waits 20 ms.
		mStartDelay = 100;
		mStopDelay = 20;
	}

	private ImageView getImageView(int location) {
		ImageView image = null;
		switch (location) {
			case LOCATION_TOPLEFT:
				image = mImageTL;
				break;
			case LOCATION_TOPRIGHT:
				image = mImageTR;
				break;
			case LOCATION_BOTTOMLEFT:
				image = mImageBL;
				break;
		}
		return image;
	}

	public void playAnimation(KeeworldApplication app, int location, boolean isLoop, ThemeAction thAction, OnAfterAnimListener onAfterAnimListener) {

		ImageView image = getImageView(location);

		if (image == null) {
			Log.w("keeworld", String.format(LOG_NO_IMG_, location));
			return ;
		}

		AnimationDrawable ad = new AnimationDrawable();
		// Even when looping, the animation is ended by the stop task after one pass's worth of
		// time.
		ad.setOneShot(!isLoop);
		// Frames whose drawable cannot be found are skipped, but each one still counts toward
		// endDelay below.
		for (int frameId : thAction.frames) {
			Drawable d = app.getThemeManager().tryGetDrawable(frameId);

			if (d != null) {
				ad.addFrame(d, thAction.frameTime);
			}
		}

		image.setBackgroundDrawable(ad);

		// The run length is the frame time multiplied by the number of listed frames. For example,
		// 5 frames at 100 ms give 500 ms, so the view is visible about 600 ms after this call.
		long endDelay = thAction.frameTime * thAction.frames.size();
		AnimationStopTask stopTask = new AnimationStopTask(image, onAfterAnimListener);
		AnimationStartTask startTask = new AnimationStartTask(image, stopTask, endDelay);

		mHandler.postDelayed(startTask, mStartDelay);
	}

	/**
	 * Runs a drawable resource for a fixed 2000 ms. Only an AnimationDrawable is started and
	 * stopped; anything else, or nothing, is shown and hidden as it is.
	 */
	public void playAnimation(KeeworldApplication app, int location, boolean isLoop, int animId, OnAfterAnimListener onAfterAnimListener) {

		ImageView image = getImageView(location);

		if (image == null) {
			Log.w("keeworld", String.format(LOG_NO_IMG_, location));
			return ;
		}

		// A null result leaves no background; the view is then shown empty for the run time.
		Drawable d = app.getThemeManager().tryGetDrawable(animId);

		image.setBackgroundDrawable(d);
		AnimationStopTask stopTask = new AnimationStopTask(image, onAfterAnimListener);
		AnimationStartTask startTask = new AnimationStartTask(image, stopTask, 2000);
		mHandler.postDelayed(startTask, mStartDelay);
	}

	public void stopAnimation(int location, OnAfterAnimListener onAfterAnimListener) {

		ImageView image = getImageView(location);

		if (image == null) {
			Log.w("keeworld", String.format(LOG_NO_IMG_, location));
			return ;
		}

		// Start and stop tasks still pending from an earlier play call are not removed. They still
		// run and call their own listener.
		mHandler.postDelayed(new AnimationStopTask(image, onAfterAnimListener), mStopDelay);
	}

	/**
	 * The view is hidden and the listener called; a background that is an AnimationDrawable is
	 * stopped, any other, or none, is left as it is.
	 */
	private void stopAnimation(ImageView image, OnAfterAnimListener onAfterAnimListener) {
		// The listener is called before the animation is stopped, while the drawable is still
		// running.
		image.setVisibility(View.GONE);
		onAfterAnimListener.onAfterAnimation();

		if (image.getBackground() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable)image.getBackground();
			frameAnimation.stop();
		}
	}

	//############
	// Utilities
	//############

	class AnimationStartTask implements Runnable {

		private ImageView mIv;
		private AnimationStopTask mStopTask;
		private long mEndDelay;

		AnimationStartTask(ImageView iv, AnimationStopTask stopTask, long endDelay) {
			mIv = iv;
			mStopTask = stopTask;
			mEndDelay = endDelay;
		}

		@Override
		public void run() {
			// The stop task is posted before the view is shown, so its delay counts from this run,
			// not from the original play call.
			mHandler.postDelayed(mStopTask, mEndDelay);

			mIv.setVisibility(View.VISIBLE);

			if (mIv.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable frameAnimation = (AnimationDrawable)mIv.getBackground();
				frameAnimation.start();
			}
		}
	}

	class AnimationStopTask implements Runnable {
		private ImageView mIv;
		private OnAfterAnimListener mOnAfterAnimListener;

		AnimationStopTask(ImageView iv, OnAfterAnimListener onAfterAnimListener) {
			mIv = iv;
			mOnAfterAnimListener = onAfterAnimListener;
		}

		public void run() {
			stopAnimation(mIv, mOnAfterAnimListener);
		};
	}

	/**
	 * Called on the handler's thread, once for each stop task that runs.
	 */
	public interface OnAfterAnimListener {
		public void onAfterAnimation();
	}

	public static OnAfterAnimListener createEmptyListener() {
		return new OnAfterAnimListener() {
			@Override
			public void onAfterAnimation() {
			}
		};
	}

	/**
	 * After the animation, refreshes the given pocket item and asks the world to render again so
	 * the change appears.
	 */
	public static OnAfterAnimListener createUpdateListener(final WorldActivity world, final PocketItem pi) {
		return new OnAfterAnimListener() {
			@Override
			public void onAfterAnimation() {
				pi.updatePocketItem();
				world.requestRender();
			}
		};
	}
}
