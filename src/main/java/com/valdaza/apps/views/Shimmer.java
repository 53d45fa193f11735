/*
 * Drives a ShimmerTextView's band with an ObjectAnimator and switches its shimmering flag. start()
 * sets the flag and starts the animation; the end listener clears the flag, and an attach listener
 * cancels the animation on detach and restarts it on the next attach.
 */
package com.valdaza.apps.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Sweeps a bright band across a ShimmerTextView. The repeat count is as ValueAnimator's
 * (0 plays once, ValueAnimator.INFINITE, the default, repeats for as long as the view is attached).
 */
public class Shimmer {

	private int mRepeatCount = ValueAnimator.INFINITE;
	private long mDuration = 1000;

	public Shimmer setRepeatCount(int repeatCount) {
		mRepeatCount = repeatCount;
		return this;
	}

	public Shimmer setDuration(long duration) {
		mDuration = duration;
		return this;
	}

	public void start(final ShimmerTextView view) {
		// ObjectAnimator finds the view's setShimmerProgress setter from the property name and
		// feeds it 0 to 1 on each run.
		final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "shimmerProgress", 0f, 1f);
		animator.setRepeatCount(mRepeatCount);
		animator.setDuration(mDuration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Also runs after cancel(), so a detach clears the flag too.
				view.mShimmering = false;
				view.invalidate();
			}
		});
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			private boolean mCancelledOnDetach;

			@Override
			public void onViewAttachedToWindow(View v) {
				if (mCancelledOnDetach) {
					mCancelledOnDetach = false;
					view.mShimmering = true;
					animator.start();
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (animator.isStarted()) {
					// Only an animation cancelled here is restarted on the next attach; one that
					// ended on its own is not.
					mCancelledOnDetach = true;
					animator.cancel();
				}
			}
		});
		view.mShimmering = true;
		animator.start();
	}
}
