/*
 * Checks which target the market link classes open. A link goes to the web page when no app
 * handles market URIs, and to the market URI once one does. On an Amazon-made device a link maps
 * to an Amazon store link, and a link with no Amazon form shows a toast and starts no activity.
 * Each check reads the next started activity from the shadow application, so each run starts at
 * most one activity before it is checked.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketUtilsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeAppOpensTheStoreUriAndItsAbsenceTheWebPage()
    {
        // No activity is registered for market URIs yet, so the web page is what gets started.
        new Market63700().runIntent(app);
        assertEquals("https://play.google.com/store/apps/dev?id=5700313618786177705",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Registering an activity whose VIEW filter takes the market scheme makes the store URI
        // resolvable for the run that follows.
        ComponentName store = new ComponentName("store.app", "store.app.Main");
        IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
        filter.addCategory("android.intent.category.DEFAULT");
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        new Market208990().runIntent(app);
        assertEquals("market://developer?id=Mivorio", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonDevicesMapDetailsLinksAndRefuseOthers()
    {
        ShadowBuild.setManufacturer("Amazon");
        new Market27758().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev137436.app216071",
                shadowOf(app).getNextStartedActivity().getDataString());

        // The developer page maps to an empty Amazon id, which is why the next run starts nothing
        // and only shows the toast.
        assertEquals("", MarketUtils.toAmazonId("dev?id=5700313618786177705"));
        new Market63700().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
