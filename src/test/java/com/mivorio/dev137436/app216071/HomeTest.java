/*
 * A Robolectric test of the launcher activity Activity000. It checks that the list's first row is
 * "Rate this app" and that the list has one row per entry of R.array.activity_000_classes. A tap
 * on row 0 must start an ACTION_VIEW Intent for the app's store page, not an in-app screen.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    @Test
    public void homeListsItsPagesAndATapOpensTheStorePage()
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        assertEquals("Rate this app", list.getAdapter().getItem(0));
        assertEquals(home.getResources().getStringArray(R.array.activity_000_classes).length, list.getAdapter().getCount());

        // Goes through the list's item-click listener with position 0 and id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app216071",
                started.getDataString());
    }
}
