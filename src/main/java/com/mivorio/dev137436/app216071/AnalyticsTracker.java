package com.mivorio.dev137436.app216071;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks analytics events to Flurry.
 */
public final class AnalyticsTracker {

	/**
	 * Tracks a page view.
	 * 
	 * @param activityType
	 *            The activity type that the user looked at.
	 */
	public static void trackPageView(final String activityType) {
		// Nothing is built or sent unless a.a() returns true, so a disabled tracker costs no map
		// allocation.
		if (a.a()) {
			String packageName = "com.mivorio.dev137436.app216071";
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("package_name", packageName);

			// An empty or null type is left out of the event rather than sent as a blank
			// parameter.
			if(activityType != null && !activityType.equals("")) {
				eventParams.put("activity_type", activityType);
			}

			a.a("page_view", eventParams);
		}
	}
	
	/**
	 * Returns whether analytics is enabled.
	 * @return Whether analytics is enabled.
	 */
	public static boolean isEnabled() {
		return a.a();
	}

	/**
	 * Ends a Flurry session.
	 */
	public static void endSession() {
		// a.b() is only called while a.a() is true.
		if (a.a()) {
			a.b();
		}
	}

	/**
	 * Tracks a banner ad view.
	 */
	public static void trackBannerAd() {
		if (a.a()) {
			String packageName = "com.mivorio.dev137436.app216071";
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("package_name", packageName);

			a.a("banner_ad", eventParams);
		}
	}
}
