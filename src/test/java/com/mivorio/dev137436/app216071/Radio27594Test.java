/*
 * Drives the Radio27594 screen through its audio and cache services as a user would. The tests
 * cover the list built from the station's arrays and expanded playlist, rows tapped to play, track
 * info for a live stream and for a bundled asset, downloads, the seek bar, the cache pass on
 * return and the blinking paused time. Each test launches the screen, runs the playlist manager
 * requests it sends, then replays the service starts it records, so the test fixes the order of
 * service and screen steps. The loopback server serves the status page and downloads, and shadows
 * supply durations and metadata.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio27594Test
{
    private Application app;
    private LoopbackServer server;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer();
        server.route(0);
        // Both services are bound before each test so checks can read their playlist, modes and
        // cache items directly.
        service = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
    }

    @After
    public void tearDown()
    {
        server.close();
        // Clears the descriptor transform and the metadata registered with DataSource during the
        // test.
        DataSource.reset();
    }

    /** Opens the station and runs the playlist manager requests it sends (load, then expand). */
    private Radio27594 launch()
    {
        Radio27594 radio = Stations.launch(Radio27594.class);
        Stations.runPlaylistManager(Radio27594_PlaylistManager.class);
        return radio;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Chooses "Track info" in the row's context menu and returns the dialog that answers. */
    private static Dialog trackInfo(Radio27594 radio, int row) throws Exception
    {
        radio.onContextItemSelected(Stations.find(Stations.contextMenu(radio.recyclerView.getChildAt(row)),
                R.string.audio_context_menu_track_info));
        // The lookup runs as a task; finishing it is what brings up the dialog returned next.
        Stations.finish(radio.trackInfoTask);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheTracksATapPlaysTheRowTheButtonsFollowTheStateAndTheMenuReachesTheService()
    {
        Radio27594 radio = launch();
        RecyclerView list = radio.recyclerView;
        // The three tracks of the arrays, then the two entries of the expanded playlist file.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Station intro", text(list.getChildAt(0), R.id.title));
        assertEquals("Live stream", text(list.getChildAt(1), R.id.title));
        assertEquals("Featured track", text(list.getChildAt(2), R.id.title));
        assertEquals("Morning show", ((PlaylistAdapter) list.getAdapter()).getItem(3).title);

        // Tapping row 2 starts the audio service with the play action and that row as TRACK_INDEX;
        // the service then holds the full five-item playlist.
        list.getChildAt(2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        assertEquals(5, service.getPlaylist().size());

        View playButton = radio.findViewById(R.id.play);
        View pauseButton = radio.findViewById(R.id.pause);
        // Playing hides the play button and shows pause; Paused reverses it.
        Stations.sendState("Playing");
        assertEquals(View.GONE, playButton.getVisibility());
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());

        // The menu items change the mode held by the service, not just the screen.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void theIndicatorsMoveOnFromTheCurrentModes()
    {
        Radio27594 radio = launch();
        Stations.assertIndicatorsStepOn(radio, service);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPageAndOfTheAssetItsMetadata() throws Exception
    {
        // The status page answers with one comma-separated line; the title joins the track title,
        // a blank line and the line's last field, and the listener counts 12 and 9 and the bitrate
        // 128 come from that same line.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Morning news</body></html>".getBytes("UTF-8"));
        // Every asset descriptor is mapped to the key "intro", so the metadata registered for that
        // key is what the retriever returns for the bundled asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "intro");
        DataSource asset = DataSource.toDataSource("intro");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Radio27594 radio = launch();
        String eol = System.getProperty("line.separator");

        // Row 1 is the live stream.
        Dialog dialog = trackInfo(radio, 1);
        assertEquals("Live stream" + eol + eol + "Morning news", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String stream = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stream, stream.contains(radio.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stream, stream.contains(radio.getString(R.string.metadata_bitrate, 128)));
        // Stream info hides the artist field, while asset info below hides the stream field.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        dialog.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it.
        radio.removeDialog(2);

        // Row 0 is the bundled asset.
        dialog = trackInfo(radio, 0);
        View view = dialog.getWindow().getDecorView();
        assertEquals("Station intro", text(view, R.id.title_text));
        assertEquals("The Band", text(view, R.id.artist_text));
        assertEquals("First Album", text(view, R.id.album_text));
        assertEquals("2001", text(view, R.id.year_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        // The pending item is cleared once its info has been shown.
        assertNull(radio.pendingTrackInfoItem);
    }

    @Test
    public void downloadAndPlayQueuesTheRemoteFileAndPlaysItsRowWhenDownloaded()
    {
        // External storage must report mounted for the download to be queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.serve("/track.mp3", "audio/mpeg", new byte[4096]);
        Radio27594 radio = launch();
        radio.onContextItemSelected(Stations.find(Stations.contextMenu(radio.recyclerView.getChildAt(2)),
                R.string.audio_context_menu_download_and_play));
        String uri = "http://localhost:8000/track.mp3";
        // The cache item is queued as soon as the menu item is chosen, before the downloader runs.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());

        // The downloader's DOWNLOADED reaches the cache service, whose own DOWNLOADED (AUTOPLAY) plays the row.
        Stations.runIntentService(FileDownloader.class, download);
        assertTrue(cache.getItem(uri).downloaded);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        // The downloaded row is played with the same index a tap on row 2 sends.
        assertEquals(2, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception
    {
        // No status page is served in this test, so the lookup for the stream finds none.
        Radio27594 radio = launch();

        Dialog dialog = trackInfo(radio, 1);
        assertEquals("Live stream", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // The second time no lookup starts and the dialog opens again.
        radio.onContextItemSelected(Stations.contextMenu(radio.recyclerView.getChildAt(1)).getItem(0));
        assertNull(radio.trackInfoTask);
        Stations.idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void turningTheScreenWhileAnAssetsInfoLoadsAsksAgainBeforeTheListIsBack()
    {
        ActivityController<Radio27594> controller = Robolectric.buildActivity(Radio27594.class, new Intent(app, Radio27594.class)).setup();
        Stations.runPlaylistManager(Radio27594_PlaylistManager.class);
        // The executor drops every task, so the asset lookup is still pending when the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        controller.get().onContextItemSelected(Stations.find(Stations.contextMenu(controller.get().recyclerView.getChildAt(0)),
                R.string.audio_context_menu_track_info));

        // The saved list loads in the background again; the system brings the progress dialog back
        // (Robolectric keeps no managed dialogs, so it is shown by hand) and the lookup restarts.
        Radio27594 radio = controller.recreate().get();
        radio.showDialog(3);
        // The recreated screen has started a new lookup for the same row, the asset in row 0.
        assertNotNull(radio.trackInfoTask);
        assertEquals("Station intro", radio.pendingTrackInfoItem.title);
    }

    /** Runs the service's recorded PLAY start (the row tapped) as the system would. */
    private void play()
    {
        // nextStarted picks the recorded start with the play action; it is delivered as start 1,
        // the service's first start.
        service.onStartCommand(Stations.nextStarted(AudioService.class, service.getPlayAction()), 0, 1);
        Stations.idle();
    }

    @Test
    public void theSeekBarFollowsAFileFromTheFirstPlayOnAndStaysAtZeroForAStream()
    {
        // Every source reports a 5000 ms duration, which gives the seek bar a length to follow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Radio27594 radio = launch();
        SeekBar bar = (SeekBar) radio.findViewById(R.id.seekbar);
        // The same file is played twice so the play after a STOP must track progress as well as
        // the first.
        for (int run = 0; run < 2; run++)
        {
            radio.recyclerView.getChildAt(0).performClick();
            play();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // 2000 ms into a 5000 ms file is 40 percent: 2000 * 100 / 5000 = 40, whatever the
            // bar's maximum.
            assertEquals(40, bar.getProgress() * 100 / bar.getMax());
            service.onStartCommand(new Intent(service.getStopAction(), null, app, AudioService.class), 0, 2);
            Stations.idle();
            assertEquals(0, bar.getProgress());
        }
        // Row 1 is the live stream; after the same 2000 ms its bar still reads zero.
        radio.recyclerView.getChildAt(1).performClick();
        play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void theCachePassUnmarksAGoneDownloadAndMarksThePlayingRow()
    {
        // Running every AsyncTask inline makes the cache pass finish before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        server.serve("/track.mp3", "audio/mpeg", new byte[4096]);
        String uri = "http://localhost:8000/track.mp3";
        ActivityController<Radio27594> controller = Robolectric.buildActivity(Radio27594.class, new Intent(app, Radio27594.class)).setup();
        Stations.runPlaylistManager(Radio27594_PlaylistManager.class);
        Radio27594 radio = controller.get();
        radio.onContextItemSelected(Stations.find(Stations.contextMenu(radio.recyclerView.getChildAt(2)),
                R.string.audio_context_menu_download));
        // Runs the last recorded FileDownloader start; afterwards the row's menu offers to delete
        // the download.
        Stations.runIntentService(FileDownloader.class, Stations.lastStarted(FileDownloader.class));
        assertNotNull(Stations.find(Stations.contextMenu(radio.recyclerView.getChildAt(2)), R.string.audio_context_menu_delete_download));

        // Deleting the file directly leaves a cache item whose file is gone.
        assertTrue(new File(cache.getItem(uri).path).delete());
        // Going through the full stop and start cycle brings the screen back, which runs the cache
        // pass that notices the missing file.
        controller.pause().stop().restart().start().resume();
        Stations.idle();
        assertNotNull(Stations.find(Stations.contextMenu(radio.recyclerView.getChildAt(2)), R.string.audio_context_menu_download));
        assertNull(Stations.find(Stations.contextMenu(radio.recyclerView.getChildAt(2)), R.string.audio_context_menu_delete_download));

        radio.recyclerView.getChildAt(2).performClick();
        play();
        // The playing row's cache item follows the player: PLAYING, then PAUSED after the pause
        // action, and a streamed row is marked STREAMING under its own URI.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(uri).state);
        service.onStartCommand(new Intent(service.getPauseAction(), null, app, AudioService.class), 0, 2);
        Stations.idle();
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(uri).state);
        radio.recyclerView.getChildAt(1).performClick();
        play();
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem("http://localhost:8000/stream").state);
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenStopsAndBlinksAgainOnReturn()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<Radio27594> controller = Robolectric.buildActivity(Radio27594.class, new Intent(app, Radio27594.class)).setup();
        Stations.idle();
        Stations.runPlaylistManager(Radio27594_PlaylistManager.class);
        Radio27594 radio = controller.get();
        View time = radio.findViewById(R.id.time_current);
        radio.recyclerView.getChildAt(0).performClick();
        play();
        service.onStartCommand(new Intent(service.getPauseAction(), null, app, AudioService.class), 0, 2);
        Stations.idle();
        // After 500 ms of pause the time has blinked to INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        // While the screen is stopped the time must stay VISIBLE on every half-second tick, so no
        // blinking runs off screen.
        controller.pause().stop();
        for (int tick = 0; tick < 4; tick++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        // Back on the screen, still paused: the time blinks again.
        controller.restart().start();
        Stations.idle();
        // Two visibilities read 500 ms apart must differ, which shows the blink has restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
    }
}
