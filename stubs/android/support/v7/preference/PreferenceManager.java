package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the preference-v7 library's PreferenceManager (the library is not served here).
 * Preferences live in the app's default SharedPreferences, the same file the framework uses.
 */
public final class PreferenceManager {

    private PreferenceManager() {
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
