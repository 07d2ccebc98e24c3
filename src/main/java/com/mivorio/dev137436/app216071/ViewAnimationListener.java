package com.mivorio.dev137436.app216071;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view when the animation that moves it out of sight ends (AnimatedBanner's exit slide).
 */
final class ViewAnimationListener implements Animation.AnimationListener {

    private final View view;

    ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view no longer takes layout space once it has slid
        // out.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
