/*
 * Tests Radio27603 with storage mounted, both services bound, a LoopbackServer open and the
 * activity launched before each test. Context-menu choices go through a real long press and the
 * menu dialog it shows. Downloads run by handing the recorded FileDownloader Intent to
 * Stations.runIntentService, so cached files are written and then deleted. The started helper
 * drains every recorded service start on each call, so tests call it once to clear and again to
 * read only later starts. The last test builds its own controller to check the next button and
 * that recreation keeps the rows and the now-playing title.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Radio27603 as a user drives it: launched by its Intent with AudioService and AudioCacheService
 * bound, its list tapped, the service's broadcasts received, its menus used.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio27603Test
{
    /**
     * Row 2's remote URI, also the cache key for that row and the path the server serves below.
     */
    private static final String EPISODE = "http://localhost:8000/episode.mp3";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private Radio27603 activity;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
        server = new LoopbackServer();
        server.route(0);
        activity = Stations.launch(Radio27603.class);
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    private RecyclerView list()
    {
        return Stations.laidOutList(activity);
    }

    /** The services the activity started with this action since the last call. */
    private List<Intent> started(String action)
    {
        List<Intent> intents = new ArrayList<>();
        // Reads until the queue is empty, so every start so far is consumed, including those that
        // do not match.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (action.equals(intent.getAction()))
            {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Long-presses the row and taps the context menu entry with this title. */
    private void contextMenu(int row, String entry)
    {
        assertTrue(list().getChildAt(row).performLongClick());
        Stations.idle();
        // tap returns false when the menu list has no entry with this title, which becomes an
        // AssertionError naming the entry.
        if (!Stations.tap(Stations.menuList(ShadowDialog.getLatestDialog()), entry))
        {
            throw new AssertionError("no context menu entry \"" + entry + "\"");
        }
        // Idles again so whatever the choice posts runs before the caller checks.
        Stations.idle();
    }

    @Test
    public void listTapBroadcastsAndMenuReachTheService()
    {
        RecyclerView list = list();
        assertEquals(3, list.getChildCount());
        assertEquals("Station jingle", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Latest episode", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
        // Drains the starts made by launch; the returned list is ignored.
        started("");

        list.getChildAt(2).performClick();
        List<Intent> plays = started(audio.getPlayAction());
        // Exactly one play start for the tap, carrying index 2 and aimed at AudioService.
        assertEquals(1, plays.size());
        assertEquals(2, plays.get(0).getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        assertEquals(AudioService.class.getName(), plays.get(0).getComponent().getClassName());

        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        Stations.sendState("Playing");
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        Stations.assertIndicatorsStepOn(activity, audio);

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void remoteFileIsDownloadedAndDeletedFromItsContextMenu() throws Exception
    {
        // 3000 zero bytes are served as the episode, so the cached file's length must be 3000.
        byte[] audioBytes = new byte[3000];
        server.serve("/episode.mp3", "audio/mpeg", audioBytes);

        contextMenu(2, activity.getString(R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(EPISODE).state);
        Intent download = Stations.lastStarted(FileDownloader.class);
        assertNotNull(download);
        assertFalse(download.getBooleanExtra(AudioCacheService.extraAutoplay, true));
        // The download runs here and has finished by the time the assertions after it read the
        // cache item.
        Stations.runIntentService(FileDownloader.class, download);
        CacheItem item = cache.getItem(EPISODE);
        assertTrue(item.downloaded);
        File file = new File(item.path);
        assertEquals(audioBytes.length, file.length());

        contextMenu(2, activity.getString(R.string.audio_context_menu_delete_download));
        // Polls up to 500 times, 10 ms apart (at most about 5 s), idling the main looper each
        // pass, until the item stops being downloaded; the file must then be gone.
        for (int i = 0; i < 500 && cache.getItem(EPISODE).downloaded; i++)
        {
            Thread.sleep(10);
            Stations.idle();

        }
        assertFalse(cache.getItem(EPISODE).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeOnceItIsFetched()
    {
        server.serve("/episode.mp3", "audio/mpeg", new byte[3000]);

        // With download and play, running the download must lead to exactly one play start for
        // index 2.
        contextMenu(2, activity.getString(R.string.audio_context_menu_download_and_play));
        Stations.runIntentService(FileDownloader.class, Stations.lastStarted(FileDownloader.class));
        assertTrue(cache.getItem(EPISODE).downloaded);
        List<Intent> plays = started(audio.getPlayAction());
        assertEquals(1, plays.size());
        assertEquals(2, plays.get(0).getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
    }

    @Test
    public void theSharedMenuOpensThePodcastPreferences()
    {
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextGoesToTheServiceAndARotationKeepsTheListAndTitle()
    {
        // A second activity with its own controller, built so it can be recreated; its setup
        // starts are cleared before next is tapped.
        ActivityController<Radio27603> controller = Robolectric.buildActivity(Radio27603.class, new Intent(app, Radio27603.class)).setup();
        Stations.idle();
        shadowOf(app).clearStartedServices();
        controller.get().findViewById(R.id.next).performClick();
        assertNotNull(Stations.nextStarted(AudioService.class, audio.getNextAction()));

        // A now-playing broadcast with category DEFAULT sets the title text before recreation.
        Intent nowPlaying = new Intent("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.addCategory(Intent.CATEGORY_DEFAULT);
        nowPlaying.putExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT", "Latest episode");
        app.sendBroadcast(nowPlaying);
        Stations.idle();
        // After recreate, the new instance from controller.get() must still show three rows and
        // the same title.
        controller.recreate();
        Stations.idle();
        assertEquals(3, Stations.laidOutList(controller.get()).getChildCount());
        assertEquals("Latest episode", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }
}
