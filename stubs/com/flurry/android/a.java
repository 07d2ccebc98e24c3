package com.flurry.android;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, under the obfuscated name the app calls. The analytics
 * service is not part of this build: no session is ever started, so {@link #a()} reports none and
 * the app's tracking code sends nothing.
 */
public final class a {

    private static b listener;

    private a() {
    }

    /** Registers the session listener; it would be told when a session starts, which never happens here. */
    public static void a(b sessionListener) {
        listener = sessionListener;
    }

    /** Whether a session is active: never. */
    public static boolean a() {
        return false;
    }

    /** Logs an event with parameters: there is no session to log to. */
    public static void a(String event, Map<String, String> params) {
    }

    /** Adds a session property: there is no session to add to. */
    public static void a(String key, String value) {
    }

    /** Ends the session: there is none. */
    public static void b() {
    }
}
