package com.mivorio.dev137436.app216071;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the Market pages: which store this device uses, and opening a store page with a
 * web page as the fallback.
 */
public final class MarketUtils
{
    /** Address of the custom store this build is published to, followed by the link; empty for none. */
    static final String CUSTOM_STORE_URL = "";

    private MarketUtils()
    {
    }

    /** Amazon's own devices use the Amazon store. */
    public static boolean isAmazonStore()
    {
        // Compared ignoring case, so "amazon" matches as well.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Maps a details?id= link to the Amazon store's path for that app; "" where there is none. */
    public static String toAmazonId(String link)
    {
        // Example: "details?id=a.b" becomes "android?p=a.b"; any other link gives "".
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    public static boolean isCustomStore()
    {
        return CUSTOM_STORE_URL.length() > 0;
    }

    public static String getCustomStoreUrl(Context context, String link)
    {
        // The context is not used, and the link is appended with no separator.
        return CUSTOM_STORE_URL + link;
    }

    /** Google Play services are available when their client library is part of the app. */
    public static boolean isGooglePlayAvailable()
    {
        try
        {
            // Only tests whether the client library is packaged with the app, not whether the
            // device has the services installed.
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /** The market: URI of the link when an installed app opens it, else "". */
    public static String resolveStoreId(Context context, String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + link));
        // Only checks whether an installed app handles the link; nothing is started here.
        return intent.resolveActivity(context.getPackageManager()) != null ? "market://" + link : "";
    }

    /** Opens the uri, or the web url when no installed app handles the uri. */
    public static void openLink(Context context, String uri, String webUrl)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Resolving first avoids starting an unhandled uri. The web url is not checked, so the
        // catch below still covers it.
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        }
        // NEW_TASK is required when the context is not an Activity, such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            android.widget.Toast.makeText(context, R.string.unable_to_open_market_link, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
