package com.mivorio.dev137436.app216071;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view if the view is still around and not gone.
 * 
 */
final class AnimationStarter implements Runnable {
	/**
	 * A weak reference lets the view be collected if this runnable is posted and outlives it.
	 */
	private final WeakReference<View> viewRef;
	private final Animation animation;

	/**
	 * Constructor allowing for the specification of animation and view.
	 * 
	 * @param view
	 *            The view to animate.
	 * @param animation
	 *            The animation to use.
	 */
	public AnimationStarter(final View view, final Animation animation) {
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}

	@Override
	public void run() {
		View imageView = viewRef.get();
		Animation currentAnimation = animation;

		// The view may be collected, or made GONE, between posting and running, so all three
		// checks are needed.
		if ((imageView != null) && (currentAnimation != null) && (imageView.getVisibility() != View.GONE)) {
			imageView.startAnimation(currentAnimation);
		}
	}
}
