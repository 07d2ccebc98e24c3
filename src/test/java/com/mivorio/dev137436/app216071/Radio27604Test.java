/*
 * Robolectric tests that open Radio27604 from the home screen with AudioService and
 * AudioCacheService bound through Stations, then drive its list, options menu and row context
 * menus and check what reaches the services. Playback is checked through the last AudioService
 * intent started: its action must equal service.getPlayAction() and its TRACK_INDEX extra must
 * match the tapped position. Tests that need remote content start a LoopbackServer, register their
 * paths and route it before launching, then close it in a finally block so a failed assertion
 * still releases it.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio27604Test
{
    /**
     * The tests read playlist, playback order and cache state from these references, not from the
     * activity.
     */
    private Application app;
    private AudioService service;
    private AudioCacheService cache;

    /**
     * Runs before each test, so every test starts from services bound anew rather than from state
     * left by another test.
     */
    @Before
    public void bindAudioService()
    {
        app = RuntimeEnvironment.getApplication();
        service = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
    }

    /** Opens the station from the home screen, as a user would. */
    private Radio27604 launchFromHome()
    {
        return Stations.launchFromHome(Radio27604.class, "Radio 27604");
    }

    @Test
    public void listsItsTracksPlaysATappedRowAndFollowsThePlayerState()
    {
        Radio27604 radio = launchFromHome();
        RecyclerView recycler = Stations.list(radio);
        // Three rows, whose titles are then checked by position.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Station intro", ((TextView) Stations.row(radio, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Live stream", ((TextView) Stations.row(radio, 1).findViewById(R.id.title)).getText().toString());
        assertEquals("Featured track", ((TextView) Stations.row(radio, 2).findViewById(R.id.title)).getText().toString());

        // Tapping row 1 must start playback of index 1. The -1 default below makes a missing extra
        // fail rather than read as a valid index.
        Stations.row(radio, 1).performClick();

        Intent play = Stations.lastStarted(AudioService.class);

        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        assertEquals("Live stream", service.getPlaylist().getItem(1).title);

        View playButton = radio.findViewById(R.id.play);
        View pauseButton = radio.findViewById(R.id.pause);
        // Each simulated state broadcast flips the two buttons: "Playing" hides play and shows
        // pause, and "Paused" does the reverse. The views are looked up once, so the same
        // instances are checked after each broadcast.
        Stations.sendState("Playing");
        assertEquals(View.GONE, playButton.getVisibility());
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuReachTheService()
    {
        Radio27604 radio = launchFromHome();

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);

        // Shuffle order is read from the service, and repeat mode from the service's playlist.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepFromTheCurrentMode()
    {
        Radio27604 radio = launchFromHome();
        // The shared helper runs the same indicator sequence that the other station tests use.
        Stations.assertIndicatorsStepOn(radio, service);
    }

    /**
     * Long-presses the row and picks the entry with this title from its context menu; what the
     * entry starts runs, what it posts waits for the next idle.
     */
    private static void chooseFromContextMenu(Radio27604 radio, int position, String entry)
    {
        Stations.tap(Stations.longPress(Stations.row(radio, position)), entry);
    }

    /** Lets the running track info lookup finish and returns the text of the dialog it opens. */
    private static String trackInfoShown(Radio27604 radio) throws Exception
    {
        // The lookup is finished and the main looper idled before the dialog is read, so the
        // dialog its result opens is the latest one.
        Stations.finish(radio.trackInfoTask);
        Stations.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // Only visible lines are appended, each followed by '|', in the order title, shoutcast,
        // description. With the shoutcast line hidden, the result is "Live stream|The station's
        // live broadcast|".
        for (int id : new int[] { R.id.title_text, R.id.shoutcast_text, R.id.description_text })
        {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
            {
                text.append(view.getText()).append('|');
            }
        }
        return text.toString();
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception
    {
        LoopbackServer server = new LoopbackServer();
        try
        {
            // The stream's status page holds no track data. It is served before launch, so the
            // first lookup finds it.
            server.serve("/7.html", "text/html", "<html><body>Stream offline</body></html>".getBytes("UTF-8"));
            server.route(0);
            Radio27604 radio = launchFromHome();

            chooseFromContextMenu(radio, 1, "Track info");
            // The first request starts a background lookup.
            assertNotNull(radio.trackInfoTask);
            assertEquals("Live stream|The station's live broadcast|", trackInfoShown(radio));

            // The first dialog is dismissed, as a user would, before the second request.
            ShadowDialog.getLatestDialog().dismiss();
            chooseFromContextMenu(radio, 1, "Track info");
            // The second request starts no lookup but still shows the same title and description.
            assertNull(radio.trackInfoTask);
            assertEquals("Live stream|The station's live broadcast|", trackInfoShown(radio));
        }
        finally
        {
            server.close();
        }
    }

    @Test
    public void downloadAndPlayPlaysTheRemoteFileOnceTheCacheHasIt() throws Exception
    {
        LoopbackServer server = new LoopbackServer();
        try
        {
            // Serves 4000 zero bytes as the remote file. Storage is set to mounted before launch.
            server.serve("/track.mp3", "audio/mpeg", new byte[4000]);
            server.route(0);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Radio27604 radio = launchFromHome();

            chooseFromContextMenu(radio, 2, "Download and play");
            Intent download = Stations.lastStarted(FileDownloader.class);
            // The cache marks the URI QUEUED as soon as the entry is chosen, before the downloader
            // runs.
            assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://localhost:8000/track.mp3").state);
            // Runs the downloader on the test thread. Afterwards the item is downloaded and a play
            // intent for row 2 has followed.
            Stations.runIntentService(FileDownloader.class, download);

            assertEquals(true, cache.getItem("http://localhost:8000/track.mp3").downloaded);
            Intent play = Stations.lastStarted(AudioService.class);
            assertEquals(service.getPlayAction(), play.getAction());
            assertEquals(2, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        }
        finally
        {
            server.close();
        }
    }

    @Test
    public void setAsNotificationSoundFromTheContextMenuStartsSetRingtoneService()
    {
        // Both permissions are granted up front, so choosing the entry starts the setter directly
        // with no permission request in between.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio27604 radio = launchFromHome();

        chooseFromContextMenu(radio, 2, "Set as notification sound");

        Intent set = Stations.lastStarted(SetRingtoneService.class);
        assertNotNull(set);
        // TYPE_NOTIFICATION travels as an int extra. The -1 default makes a missing extra fail.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM");
        // The parcelled item carries row 2's remote URI.
        assertEquals("http://localhost:8000/track.mp3", item.uri);
    }
}
