/*
 * Inflates a layout supplied by a subclass into a container and, for top or bottom placement,
 * prepares a slide animation for it. Subclasses decide through shouldShow whether anything
 * appears, give the layout id through getLayoutId, and fill the inflated view in bindView before
 * it is added. show runs this flow once per call and reports whether a view was attached. The
 * animation is handed to an AnimationStarter, which is posted on a Handler to run later.
 */
package com.mivorio.dev137436.app216071;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner
{
    Playable listener;
    boolean dismissed = false;

    /**
     * Returns false when activity or container is null, when shouldShow returns false, when there
     * is no inflater, or when inflation yields nothing. Otherwise the view is added and the result
     * is true for every position, animated or not.
     */
    public boolean show(Activity activity, ViewGroup container, int position)
    {
        if (activity != null && container != null)
        {
            // Create view
            View view = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            int layout = getLayoutId();
            if (shouldShow() && inflater != null)
            {
                // With a null root, the layout_ attributes on the layout's own root are not
                // applied, so addView below gives the view the container's default layout params.
                view = inflater.inflate(layout, null);
                if (view != null)
                    bindView(activity, view);
            }

            if (view != null)
            {
                // Add banner
                container.addView(view);

                // Setup animation and position
                if (position == Promo.PromoPosition.BOTTOM)
                {
                    if (Promo.PromoPolicy.isAllowed(activity))
                    {
                        final Handler h = new Handler();
                        // Y moves from 0 to +1 times the banner's own height, so a banner 100 px
                        // tall ends 100 px lower over 500 ms, accelerating as it goes.
                        TranslateAnimation l_mInAnim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, +1.0f);
                        l_mInAnim.setDuration(500);
                        l_mInAnim.setInterpolator(new AccelerateInterpolator(1.0f));
                        l_mInAnim.setAnimationListener(new ViewAnimationListener(view));
                        // new Handler() binds to the calling thread's looper, so show must run on
                        // a thread that has one. The slide is queued 20000 ms, which is 20 s,
                        // after show.
                        h.postDelayed(new AnimationStarter(view, l_mInAnim), 20000);
                        return true;
                    }
                }
                else if (position == Promo.PromoPosition.TOP)
                {
                    if (Promo.PromoPolicy.isAllowed(activity))
                    {
                        final Handler h = new Handler();
                        // Mirrors the bottom case: Y goes to -1 times the height, so the banner
                        // moves up by its full height.
                        TranslateAnimation l_mInAnim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, -1.0f);
                        l_mInAnim.setDuration(500);
                        l_mInAnim.setInterpolator(new AccelerateInterpolator(1.0f));
                        l_mInAnim.setAnimationListener(new ViewAnimationListener(view));
                        h.postDelayed(new AnimationStarter(view, l_mInAnim), 20000);
                    }
                }

                return true;
            }
        }
        return false;
    }

    private boolean started = false;

    protected abstract boolean bindView(Activity activity, View view);
    protected abstract boolean shouldShow();
    protected abstract int getLayoutId();
    protected void onAttach(Activity activity) {}
    protected void onDestroy(Activity activity) {}
    protected void onStop(Activity activity) {}
}
