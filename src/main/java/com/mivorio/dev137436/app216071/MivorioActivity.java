package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the station screens: sets the screen's layout, its toolbar (the theme's action bar)
 * with the title and the theme colours, Up to the home (activity 000) when the home lists the
 * screen, the page view for analytics, and the options menu entry that opens the preferences.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent is reachable: the home (activity 000) is its parent when it
     * lists the screen among its pages (getParentClassNamesArray).
     */
    public static class ActivityHelper {

        /**
         * @param themeName the caller's look; the app has one home for every look, so it does not
         *                  change the answer.
         */
        public boolean isParentReachable(Context context, String themeName) {
            // Only a MivorioActivity has a page list; any other context gets no Up.
            if (!(context instanceof MivorioActivity)) {
                return false;
            }
            String[] pages = ((MivorioActivity) context).getParentClassNamesArray();
            // The screen's own class name is looked up in the list. With the default empty array,
            // the answer is always false.
            return pages != null && Arrays.asList(pages).contains(context.getClass().getName());
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** The screen's title as analytics reports it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics reports it with the page view. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** Whether the screen shows the toolbar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the status bar takes the toolbar's colour, instead of the theme's own. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether Up goes back to the screen this one was opened from, rather than to the home. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the toolbar offers Up to the parent. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the parent's pages (the home's list). */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the toolbar is set up, with its colour and the colour to draw on it (-1: the
     * toolbar theme's own).
     */
    protected void onToolbarSwatchReady(int tabColor, int swatchColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // This is null with a theme that has no action bar and no toolbar set; then neither Up nor
        // hiding applies.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // A theme without colorPrimary gives -1, and the status bar then keeps its own colour.
            TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            int toolbarColor = a.getColor(0, -1);
            a.recycle();
            // setStatusBarColor exists only from API 21.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21 && toolbarColor != -1) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            // The swatch colour is always -1 here, so subclasses use the toolbar theme's own
            // colour for content drawn on it.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen counts as a new page view.
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    /** Shows the title on the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        } else {
            // Without an action bar, the window title is set instead.
            setTitle(titleRes);
        }
    }

    /**
     * Adds the entries every screen shares (Preferences) to the screen's menu.
     *
     * @param showPreferencesAsAction true puts Preferences on the toolbar when there is room,
     *                                false keeps it in the overflow menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferencesAsAction) {
        inflater.inflate(R.menu.shared_options_menu, menu);
        menu.findItem(R.id.preferences).setShowAsAction(showPreferencesAsAction
                ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        // Activity's default returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Up is handled only when the toolbar offers it; otherwise the default handling applies.
        if (id == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                // CLEAR_TOP with SINGLE_TOP returns to an existing home and removes the screens
                // above it, instead of stacking a new home.
                startActivity(new Intent(this, Activity000.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Finishes in both cases, so a detail screen returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
