package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the preference-v7 library's PreferenceScreen (the library is not served here): the
 * root of a preferences XML, holding its preferences in order.
 */
public final class PreferenceScreen extends Preference {

    final List<Preference> preferences = new ArrayList<Preference>();

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key != null && key.toString().equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }
}
