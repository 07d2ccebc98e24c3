package com.mivorio.dev137436.app216071;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener that logs an app launch event to Flurry.
 * 
 */
final class AppLaunchListener implements b {

	@Override
	public void a() {
		// The same package name goes out twice: once on its own under "package_name" and once
		// inside the "app_launch" event.
		String packageName = "com.mivorio.dev137436.app216071";

		// Report the package name to Flurry.
		a.a("package_name", packageName);

		// Flurry analytics logging.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("package_name", packageName);

		a.a("app_launch", eventParams);
	}
}
