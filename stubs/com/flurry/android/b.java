package com.flurry.android;

/**
 * Stand-in for the Flurry agent's session listener, under the obfuscated name the app implements:
 * {@link #a()} is called when a session starts.
 */
public interface b {
    void a();
}
