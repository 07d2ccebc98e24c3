/*
 * Tests Radio27597 with storage mounted and both services bound before each launch, the audio
 * service through an explicit ACTION_START Intent. The first test walks the three-row list, a
 * tap's play Intent, the empty button backgrounds, the activated playing row, and the mode menu
 * and indicators. The second checks that only a remote row offers download, and that choosing it
 * queues the cache item and starts FileDownloader. Both read starts through Stations.nextStarted,
 * filtered by service class and action.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Radio27597 as the home opens it, bound to AudioService and AudioCacheService: its list, a tap,
 * the service's state broadcasts, the play order and repeat menu, and a download from a track's
 * context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27597Test
{
    /**
     * The URI of row 2, which serves as the playlist item URI, the cache key and the download's
     * source extra, so all three must match it.
     */
    private static final String REMOTE_FILE = "http://localhost:8000/radio27597_show.mp3";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void bindServices()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bound with an explicit ACTION_START Intent for AudioService rather than the default
        // binding the other station tests use.
        audio = Stations.bindAudioService(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        cache = Stations.bindAudioCacheService();
    }

    @Test
    public void listTapBroadcastsAndMenuDriveThePlayer()
    {
        Radio27597 activity = Stations.launch(Radio27597.class);
        RecyclerView list = Stations.list(activity);
        assertEquals(3, list.getChildCount());
        assertEquals("Station chime", ((TextView) Stations.row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Last night's show", ((TextView) Stations.row(activity, 2).findViewById(R.id.title)).getText().toString());

        Stations.row(activity, 2).performClick();
        // Filtering by class and action skips the binding that is also recorded as a start.
        Intent play = Stations.nextStarted(AudioService.class, audio.getPlayAction());
        assertNotNull(play);
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(REMOTE_FILE, audio.getPlaylist().getItem(2).uri);

        View playButton = activity.findViewById(R.id.play);
        View pauseButton = activity.findViewById(R.id.pause);
        // Play, pause and stop draw their shape straight on the header: no button face under it.
        for (View button : new View[] {playButton, pauseButton, activity.findViewById(R.id.stop)})
        {
            // Zero layers means each button's background LayerDrawable is empty, so only the shape
            // drawn over it shows.
            assertEquals(0, ((LayerDrawable) button.getBackground()).getNumberOfLayers());
        }
        Stations.sendState("Playing");
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals(View.GONE, playButton.getVisibility());
        // The playing row is marked: its background draws otherwise than at rest.
        View row = Stations.laidOutList(activity).getChildAt(2);
        assertTrue(row.isActivated());
        Drawable background = row.getBackground();
        // The drawable shown while activated is kept; clearing the state set must then select a
        // different one, which proves the background depends on state.
        Drawable marked = background.getCurrent();
        background.setState(new int[0]);
        assertNotSame(marked, background.getCurrent());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // The indicators under the seek bar step on from the mode in force.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // From SHUFFLE, one indicator tap gives SEQUENTIAL; from ALL_TRACKS, one repeat tap gives
        // OFF.
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void downloadFromTheRemoteFilesContextMenuQueuesIt()
    {
        Radio27597 activity = Stations.launch(Radio27597.class);
        // Row 0 gets no download entry, so the lookup by title must return null.
        assertSame(null, Stations.find(Stations.contextMenu(activity, 0), R.string.audio_context_menu_download));

        activity.onContextItemSelected(Stations.find(Stations.contextMenu(activity, 2), R.string.audio_context_menu_download));
        // The item is QUEUED right after the choice. The downloader Intent must carry the URI and
        // autoplay false, and its default of true makes a missing extra fail.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE_FILE).state);
        Intent download = Stations.nextStarted(FileDownloader.class, null);
        assertNotNull(download);
        assertEquals(REMOTE_FILE, download.getStringExtra(AudioCacheService.extraFromUri));
        assertFalse(download.getBooleanExtra(AudioCacheService.extraAutoplay, true));
    }
}

