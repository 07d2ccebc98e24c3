package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Radio27608 as the home opens it, bound to AudioService and AudioCacheService: its list, a tap,
 * the service's state broadcasts, the play order and repeat from the menu and the indicators, and
 * "Download and play" from the remote file's context menu through FileDownloader to playback.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27608Test
{
    private static final String REMOTE_FILE = "http://localhost:8000/radio27608_interview.mp3";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private LoopbackServer server;

    @Before
    public void bindServices()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.close();
        }
    }

    private Radio27608 launch()
    {
        Radio27608 activity = Robolectric.buildActivity(Radio27608.class, new Intent(app, Radio27608.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(Radio27608 activity, int index)
    {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The next service started with this action (null: any), skipping the others. */
    private Intent nextStarted(Class<?> service, String action)
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction())))
            {
                return intent;
            }
        }
        return null;
    }

    private void sendState(String state)
    {
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioService.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listTapBroadcastsAndMenuDriveThePlayer()
    {
        Radio27608 activity = launch();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Station theme", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("The morning interview", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());

        row(activity, 1).performClick();
        Intent play = nextStarted(AudioService.class, audio.getPlayAction());
        assertNotNull(play);
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("http://localhost:8000/radio27608_live", audio.getPlaylist().getItem(1).uri);

        View playButton = activity.findViewById(R.id.play);
        View pauseButton = activity.findViewById(R.id.pause);
        sendState("Playing");
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals(View.GONE, playButton.getVisibility());
        sendState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // The indicators under the seek bar step on from the mode in force.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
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
        Radio27608 activity = launch();
        assertNull(find(contextMenu(activity, 0), R.string.audio_context_menu_download_and_play));
        assertNull(find(contextMenu(activity, 1), R.string.audio_context_menu_download_and_play));

        activity.onContextItemSelected(find(contextMenu(activity, 2), R.string.audio_context_menu_download_and_play));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE_FILE).state);
        assertNotNull(find(contextMenu(activity, 2), R.string.audio_context_menu_cancel_download));
        Intent download = nextStarted(FileDownloader.class, null);
        assertNotNull(download);
        assertEquals(REMOTE_FILE, download.getStringExtra(AudioCacheService.extraFromUri));
        assertTrue(download.getBooleanExtra(AudioCacheService.extraAutoplay, false));

        // The downloader fetches the file; the cache's DOWNLOADED broadcast makes the screen play it.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.getItem(REMOTE_FILE).downloaded);
        Intent play = nextStarted(AudioService.class, audio.getPlayAction());
        assertNotNull(play);
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertNotNull(find(contextMenu(activity, 2), R.string.audio_context_menu_delete_download));
    }

    private static ContextMenuBuilder contextMenu(Radio27608 activity, int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        return menu;
    }

    private static MenuItem find(ContextMenuBuilder menu, int title)
    {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < menu.size(); i++)
        {
            if (text.contentEquals(menu.getItem(i).getTitle()))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
