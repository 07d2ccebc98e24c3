package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme, e.g. the toolbar theme (R.attr.toolbar_theme) the stations colour
 * their player controls with.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute of the context's theme refers to, 0 when it has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value. If the
        // attribute holds a literal value rather than a resource, resourceId is 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        // Resolved against the themed context. Gives 0 (transparent) when the theme defines no
        // such colour.
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally, so the array is released even though the colour is returned
            // from inside the try.
            a.recycle();
        }
    }

    /** The theme's accent colour, or the fallback when it has none. */
    public static int getAccentColor(Context themed, int fallbackColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
