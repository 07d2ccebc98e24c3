package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

/**
 * Stand-in for the preference-v7 library's ListPreference (the library is not served here): one
 * of android:entryValues, shown by its android:entries text. A tap opens the choices; the one
 * chosen is stored under the key in the default SharedPreferences (so its change listeners hear it).
 */
public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = array(context, attrs, "entries");
        entryValues = array(context, attrs, "entryValues");
    }

    private static CharSequence[] array(Context context, AttributeSet attrs, String name) {
        int res = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return res != 0 ? context.getResources().getTextArray(res) : new CharSequence[0];
    }

    @Override
    void onAttached() {
        value = getSharedPreferences().getString(getKey(), null);
        if (value == null && defaultValue != null) {
            setValue(defaultValue);
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        getSharedPreferences().edit().putString(getKey(), value).apply();
    }

    public int findIndexOfValue(String value) {
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (value.equals(entryValues[i].toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The text of the current value's entry, or null when the value is none of the entries. */
    public CharSequence getEntry() {
        int index = findIndexOfValue(value);
        return index >= 0 && index < entries.length ? entries[index] : null;
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, findIndexOfValue(value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is stored at once with no change-listener veto, unlike the
                        // library, which calls callChangeListener before setValue.
                        setValue(entryValues[which].toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
