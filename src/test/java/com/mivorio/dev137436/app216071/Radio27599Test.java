/*
 * Tests Radio27599 opened from the home screen by its label, with AudioService and
 * AudioCacheService bound first and the recorded service starts cleared after launch. Row titles
 * and the tap-to-play path are checked first, then the menu modes. Next comes the cache flow,
 * where a DOWNLOADING broadcast swaps the row's download entry for cancel. Last is the track-info
 * lookup, where a LoopbackServer serves a status page and the test waits on radio.trackInfoTask.
 * Only the tests that need the server create it, and stopServer closes it after each test.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio27599Test
{
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private Radio27599 radio;
    private LoopbackServer server;

    /** Opens the station from the home, as a user does, with the AudioService it binds. */
    @Before
    public void openFromHome()
    {
        app = RuntimeEnvironment.getApplication();
        service = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
        radio = Stations.launchFromHome(Radio27599.class, "Radio 27599");
        // Cleared after launch so the first started service a test reads comes from its own
        // action.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopServer()
    {
        // Null when the test never created a server.
        if (server != null)
        {
            server.close();
        }
    }

    private View row(int position)
    {
        // Lays the list out and reads the child at this position, so position means visible child
        // index.
        return Stations.laidOutList(radio).getChildAt(position);
    }

    private boolean shown(int id)
    {
        // True only for VISIBLE; GONE and INVISIBLE both count as not shown.
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsTheTracksATapPlaysThatTrackAndTheButtonsFollowTheServiceState()
    {
        assertEquals("Station jingle", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Live broadcast", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Weekly interview", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("The station's live stream", ((TextView) row(1).findViewById(R.id.description)).getText().toString());

        row(2).performClick();

        // Tapping row 2 gives a play Intent for AudioService with index 2, and the playlist's URI
        // at index 2 is the interview track.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("http://localhost:8000/interview.mp3", service.getPlaylist().getItemUri(2));

        Stations.sendState("Playing");
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        // The playing row is marked: its background draws otherwise than at rest.
        assertTrue(row(2).isActivated());
        // The drawable shown while activated is kept and the state set is then emptied; a
        // different current drawable proves the background reacts to activation.
        Drawable background = row(2).getBackground();
        Drawable marked = background.getCurrent();
        background.setState(new int[0]);
        assertNotSame(marked, background.getCurrent());
        Stations.sendState("Paused");
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorReachTheService()
    {
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // The off items are checked after on and all, so each assertion sees a real change of
        // mode.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        // The indicators step on from the playlist's modes.
        Stations.assertIndicatorsStepOn(radio, service);
    }

    /** Chooses "Track info" in the row's context menu. */
    private void trackInfo(int position)
    {
        // The entry is found by title, so a missing entry hands null to onContextItemSelected.
        radio.onContextItemSelected(menuItem(position, "Track info"));
    }

    /** The entry with this title in the row's context menu, or null. */
    private MenuItem menuItem(int position, String title)
    {
        // Builds the row's context menu and searches it by visible title.
        return Stations.find(Stations.contextMenu(row(position)), title);
    }

    @Test
    public void cancelDownloadShowsWhileDownloadingAndStopsTheDownloader()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = "http://localhost:8000/interview.mp3";
        radio.onContextItemSelected(menuItem(2, "Download for offline play"));
        // Queueing alone leaves the item QUEUED; the state moves on only when the downloader's
        // broadcast below arrives.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        // The downloader reports that it has started.
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.extraFromUri, uri));
        // Idling lets the broadcast reach its receiver before the state is read.
        Stations.idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);
        // While DOWNLOADING, the row drops its download entry; started services are cleared so the
        // next one read is the cancel.
        assertNull(menuItem(2, "Download for offline play"));
        shadowOf(app).clearStartedServices();

        radio.onContextItemSelected(menuItem(2, "Cancel download"));
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel goes to the downloader as its CANCEL action, with the same URI extra as the
        // download.
        assertEquals("com.mivorio.dev137436.app216071.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(AudioCacheService.extraFromUri));
    }

    /** Lets the running lookup finish and its result reach the screen. */
    private void finishLookup() throws Exception
    {
        ((AsyncTask<?, ?, ?>) radio.trackInfoTask).get();
        // get blocks until the task's background work ends; idling then runs what the task posted
        // to the main thread, so the dialog is shown.
        Stations.idle();
    }

    private String dialogText(int id)
    {
        // The newest dialog, which must be showing before any field is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        // A hidden field reads as the empty string, so tests can assert its absence with "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenersAndBitrate() throws Exception
    {
        server = new LoopbackServer();
        // A page body of comma-separated fields. The assertions map 12, 40, 100, 9 and 128 to
        // listeners, peak, max, unique and bitrate, and the last field is appended to the title
        // after a blank line.
        server.serve("/7.html", "text/html", ("<html><body>12,1,40,100,9,128,Morning news</body></html>")
                .getBytes(StandardCharsets.UTF_8));
        server.route(0);

        // Row 1 is the live stream, the row whose info starts a lookup.
        trackInfo(1);
        finishLookup();

        assertEquals("Live broadcast" + System.lineSeparator() + System.lineSeparator() + "Morning news",
                dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online"));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Peak listeners: 40"));
        assertTrue(status, status.contains("Max listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamWhosePageGaveNothingIsNotAskedAgain() throws Exception
    {
        server = new LoopbackServer();
        // A page with no comma-separated fields; the dialog then shows only the title and an empty
        // status.
        server.serve("/7.html", "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
        server.route(0);

        trackInfo(1);
        assertNotNull(radio.trackInfoTask);
        finishLookup();
        assertEquals("Live broadcast", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        // The first dialog is dismissed so the next getLatestDialog returns a new one.
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(1);
        // No task this time: the empty answer is remembered and the row's info is shown without
        // asking the server again.
        assertNull(radio.trackInfoTask);
        Stations.idle();

        assertEquals("Live broadcast", dialogText(R.id.title_text));
    }
}
