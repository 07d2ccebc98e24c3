/*
 * Robolectric tests for Radio27608 launched through Stations.launch, with storage mounted and both
 * services bound before each test. The first test walks tap-to-play, state broadcasts, the options
 * menu and the indicators in one pass, so each indicator step starts from the mode the menu just
 * set. The second test serves the remote file from a LoopbackServer and follows row 2's context
 * menu from queued, through the downloader run, to playback and the delete entry. The server is
 * created only by the test that needs it, and the @After method closes it.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Radio27608 as the home opens it, bound to AudioService and AudioCacheService: its list, a tap,
 * the service's state broadcasts, the play order and repeat from the menu and the indicators, and
 * "Download and play" from the remote file's context menu through FileDownloader to playback.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27608Test
{
    /**
     * URI of row 2. It is the cache key and the downloader's source extra.
     */
    private static final String REMOTE_FILE = "http://localhost:8000/radio27608_interview.mp3";

    private AudioService audio;
    private AudioCacheService cache;
    private LoopbackServer server;

    @Before
    public void bindServices()
    {
        // Set before each test, since the download flow below writes to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
    }

    @After
    public void stopServer()
    {
        // Only the download test creates a server, so the other test leaves it null.
        if (server != null)
        {
            server.close();
        }
    }

    @Test
    public void listTapBroadcastsAndMenuDriveThePlayer()
    {
        Radio27608 activity = Stations.launch(Radio27608.class);
        // getChildCount counts laid-out rows: all three fit.
        assertEquals(3, Stations.list(activity).getChildCount());
        assertEquals("Station theme", ((TextView) Stations.row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("The morning interview", ((TextView) Stations.row(activity, 2).findViewById(R.id.title)).getText().toString());

        Stations.row(activity, 1).performClick();
        // Found by service class and the service's play action.
        Intent play = Stations.nextStarted(AudioService.class, audio.getPlayAction());
        assertNotNull(play);
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // Row 1 is the live stream, matched by URI rather than title.
        assertEquals("http://localhost:8000/radio27608_live", audio.getPlaylist().getItem(1).uri);

        View playButton = activity.findViewById(R.id.play);
        View pauseButton = activity.findViewById(R.id.pause);
        Stations.sendState("Playing");
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals(View.GONE, playButton.getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // The indicators under the seek bar step on from the mode in force.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        // Trace from SHUFFLE and ALL_TRACKS: shuffle steps to SEQUENTIAL, and repeat steps
        // ALL_TRACKS to OFF, then OFF to ONE_TRACK.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void downloadAndPlayFromTheRemoteFilesContextMenu() throws Exception
    {
        server = new LoopbackServer();
        server.serve("/radio27608_interview.mp3", "audio/mpeg", new byte[3000]);
        server.route(0);
        Radio27608 activity = Stations.launch(Radio27608.class);
        // Rows 0 and 1 offer no download. Only the remote file in row 2 does.
        assertNull(Stations.find(Stations.contextMenu(activity, 0), R.string.audio_context_menu_download_and_play));
        assertNull(Stations.find(Stations.contextMenu(activity, 1), R.string.audio_context_menu_download_and_play));

        // The chosen item is passed straight to onContextItemSelected instead of tapping the menu.
        activity.onContextItemSelected(Stations.find(Stations.contextMenu(activity, 2), R.string.audio_context_menu_download_and_play));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE_FILE).state);
        // Once queued, row 2 offers cancel in place of download.
        assertNotNull(Stations.find(Stations.contextMenu(activity, 2), R.string.audio_context_menu_cancel_download));
        Intent download = Stations.nextStarted(FileDownloader.class, null);
        assertNotNull(download);
        assertEquals(REMOTE_FILE, download.getStringExtra(AudioCacheService.extraFromUri));
        // The autoplay flag carried to the downloader is what lets playback follow the finished
        // download.
        assertTrue(download.getBooleanExtra(AudioCacheService.extraAutoplay, false));

        // The downloader fetches the file; the cache's DOWNLOADED broadcast makes the screen play it.
        Stations.runIntentService(FileDownloader.class, download);
        assertTrue(cache.getItem(REMOTE_FILE).downloaded);
        Intent play = Stations.nextStarted(AudioService.class, audio.getPlayAction());
        assertNotNull(play);
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // After the download, the row offers deletion of the cached file.
        assertNotNull(Stations.find(Stations.contextMenu(activity, 2), R.string.audio_context_menu_delete_download));
    }
}

