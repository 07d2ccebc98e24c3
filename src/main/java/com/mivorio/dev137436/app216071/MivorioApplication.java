package com.mivorio.dev137436.app216071;

import android.app.Application;

/**
 * The app's start: registers the analytics session listener, which logs the launch.
 */
public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate, so the listener is in place before any activity starts.
        com.flurry.android.a.a(new AppLaunchListener());
    }
}
