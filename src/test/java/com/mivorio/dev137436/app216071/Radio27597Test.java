package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private static final String REMOTE_FILE = "http://localhost:8000/radio27597_show.mp3";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void bindServices()
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
    }

    private Radio27597 launch()
    {
        Intent launch = new Intent(app, Radio27597.class);
        Radio27597 activity = Robolectric.buildActivity(Radio27597.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(Radio27597 activity, int index)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.getChildAt(index);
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

    @Test
    public void listTapBroadcastsAndMenuDriveThePlayer()
    {
        Radio27597 activity = launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Station chime", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Last night's show", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());

        row(activity, 2).performClick();
        Intent play = nextStarted(AudioService.class, audio.getPlayAction());
        assertNotNull(play);
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(REMOTE_FILE, audio.getPlaylist().getItem(2).uri);

        View playButton = activity.findViewById(R.id.play);
        View pauseButton = activity.findViewById(R.id.pause);
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioService.EXTRA_STATE, "Playing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals(View.GONE, playButton.getVisibility());
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioService.EXTRA_STATE, "Paused"));
        shadowOf(Looper.getMainLooper()).idle();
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
    }

    @Test
    public void downloadFromTheRemoteFilesContextMenuQueuesIt()
    {
        Radio27597 activity = launch();
        assertSame(null, find(contextMenu(activity, 0), R.string.audio_context_menu_download));

        activity.onContextItemSelected(find(contextMenu(activity, 2), R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE_FILE).state);
        Intent download = nextStarted(FileDownloader.class, null);
        assertNotNull(download);
        assertEquals(REMOTE_FILE, download.getStringExtra(AudioCacheService.extraFromUri));
        assertFalse(download.getBooleanExtra(AudioCacheService.extraAutoplay, true));
    }

    private static ContextMenuBuilder contextMenu(Radio27597 activity, int index)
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
