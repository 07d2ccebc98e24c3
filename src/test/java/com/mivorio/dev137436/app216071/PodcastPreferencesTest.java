/*
 * Checks the podcast preferences screen end to end: the play mode starts as STREAM, and picking
 * the second choice in the row's dialog stores DOWNLOAD and updates the row's summary.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void choosingDownloadOnTheScreenSetsThePlayMode()
    {
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling the main looper runs posted work so the preference rows exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The first text1 view is taken as the play-mode row's title; its parent is the row, whose
        // text2 holds the summary that reads "Stream" or "Download".
        View row = screen.findViewById(android.R.id.text1);
        View parent = (View) row.getParent();
        assertEquals("Stream", ((TextView) parent.findViewById(android.R.id.text2)).getText().toString());

        parent.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Position 1 in the dialog's list is the choice that stores DOWNLOAD; idling afterwards
        // lets the change reach the summary.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
        assertEquals("Download", ((TextView) parent.findViewById(android.R.id.text2)).getText().toString());
    }
}
