/*
 * Builds a one-level preference screen from XML during onCreate and shows each preference as one
 * row of a scrolling vertical list.
 */
package android.support.v7.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for the preference-v7 library's PreferenceFragmentCompat (the library is not served
 * here): builds the preferences of a preferences XML (a PreferenceScreen of Preference and
 * ListPreference elements) and lists them, one row each.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceScreen preferenceScreen;

    /** Called from onCreate to supply the preferences, e.g. through addPreferencesFromResource. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root key is always null here, whereas the library reads it from the fragment's
        // arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        if (preferenceScreen != null) {
            for (Preference preference : preferenceScreen.preferences) {
                list.addView(preference.createView(list));
            }
        }
        return scroll;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        XmlResourceParser parser = getResources().getXml(preferencesResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (preferenceScreen == null && "PreferenceScreen".equals(name)) {
                    preferenceScreen = new PreferenceScreen(getActivity(), attrs);
                } else if (preferenceScreen != null && "ListPreference".equals(name)) {
                    preferenceScreen.preferences.add(new ListPreference(getActivity(), attrs));
                } else if (preferenceScreen != null && "Preference".equals(name)) {
                    preferenceScreen.preferences.add(new Preference(getActivity(), attrs));
                } else {
                    // Only one flat PreferenceScreen of Preference and ListPreference tags is
                    // accepted here; categories, nested screens and a second call's root tag
                    // throw.
                    throw new InflateException(parser.getPositionDescription() + ": unknown preference " + name);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        for (Preference preference : preferenceScreen.preferences) {
            preference.onAttached();
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }
}
