package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the preference-v7 library's Preference (the library is not served here): a keyed
 * setting read from a preferences XML (android:key, title, summary, defaultValue), shown as a row
 * with its title and summary; a tap calls {@link #onClick()}.
 */
public class Preference {

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final String key;
    private final CharSequence title;
    private CharSequence summary;
    final String defaultValue;
    private TextView summaryView;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        key = attrs.getAttributeValue(ANDROID_NS, "key");
        title = text(context, attrs, "title");
        summary = text(context, attrs, "summary");
        defaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
    }

    /** An attribute's text, from a string resource when it refers to one. */
    static CharSequence text(Context context, AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return res != 0 ? context.getText(res) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
            summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * This always gives the default file, even before the preference is attached, unlike the
     * library, which gives null while no PreferenceManager is attached.
     */
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Called once the preference is part of a screen: takes up its stored or default value. */
    void onAttached() {
    }

    /** Called when the row is tapped. */
    protected void onClick() {
    }

    View createView(ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        summaryView = (TextView) row.findViewById(android.R.id.text2);
        setSummary(summary);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preference.this.onClick();
            }
        });
        return row;
    }
}
