package com.mivorio.dev137436.app216071;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import adnetwork.AdNetwork;

/**
 * The banner ads of the station screens: one banner in the screen's ad area
 * (R.id.contentAdLayout), which stays empty while the network fills none.
 */
public final class AdManager {

    /**
     * Both references are weak, so these static fields never keep a finished screen or its views
     * alive.
     */
    private static WeakReference<Activity> bannerActivity;
    private static WeakReference<LinearLayout> bannerLayout;

    private AdManager() {
    }

    /** Requests a banner for the activity's ad area and shows it there when one is filled. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (activity == null || adLayout == null) {
            return;
        }
        bannerActivity = new WeakReference<Activity>(activity);
        bannerLayout = new WeakReference<LinearLayout>(adLayout);
        // The old banner is cleared before the request, so the area never holds two, and stays
        // empty when none is filled.
        adLayout.removeAllViews();
        View banner = AdNetwork.requestBanner(activity);
        if (banner != null) {
            adLayout.addView(banner);
            AnalyticsTracker.trackBannerAd();
        }
    }

    /** Requests a new banner for the ad area last loaded, when its screen is still there. */
    public static void refresh() {
        Activity activity = bannerActivity != null ? bannerActivity.get() : null;
        LinearLayout adLayout = bannerLayout != null ? bannerLayout.get() : null;
        // If the layout has been collected, adLayout is null and loadBanner returns without a
        // request.
        if (activity != null && !activity.isFinishing()) {
            loadBanner(activity, adLayout);
        }
    }

    /** Drops the banner of the activity, if it holds the current one. */
    public static void release(Activity activity) {
        // Compared by identity. Releasing any other activity leaves the current banner in place.
        if (bannerActivity != null && bannerActivity.get() == activity) {
            LinearLayout adLayout = bannerLayout.get();
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            // Once cleared, refresh() does nothing until the next loadBanner.
            bannerActivity = null;
            bannerLayout = null;
        }
    }

    /** An interstitial is over: the banner under it is requested again. */
    public static void onInterstitialFinished() {
        refresh();
    }
}
