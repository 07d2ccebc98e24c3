package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and theme colour, as the stations use them in their screens and share texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's primary colour, the app's colour. */
    public static int getDefaultColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        try {
            // Gives 0 when the theme sets no colorPrimary.
            return a.getColor(0, 0);
        } finally {
            // A TypedArray must be recycled, and finally does it even when getColor throws.
            a.recycle();
        }
    }

    /**
     * The app's name (shared as "Listening to ..." when no track is known). The name is the same
     * in every colour, so themeColor does not change it.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
