package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Radio68155 as the home opens it, bound to AudioService and AudioCacheService, its remote
 * playlist expanded from the loopback server: the list, a tap, the player's state broadcasts,
 * shuffle and repeat, a stream's track info, and deleting a downloaded file from a track's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio68155Test
{
    private static final String INTERVIEW = "http://localhost:8000/radio68155_interview.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LoopbackServer();
        server.serve("/radio68155_interview.mp3", "audio/mpeg", new byte[4096]);
        // The status page for the stream row: its body is not a status line, so the stream gives
        // no listener data.
        server.serve("/7.html", "text/html", "<html><body>Stream offline</body></html>".getBytes("UTF-8"));
        server.route(0);
        audio = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
    }

    @After
    public void tearDown()
    {
        // setUp always creates the server, so there is no null check here.
        server.close();
    }

    /** Opens the station from the home and runs the playlist manager for what it is asked. */
    private Radio68155 open()
    {
        Radio68155 radio = Stations.launchFromHome(Radio68155.class, "Radio 68155");
        // LOAD finds no saved playlist, so the station asks for EXPAND; each answer is a broadcast.
        Stations.runPlaylistManager(Radio68155_PlaylistManager.class);
        // Rows exist only after layout, and Stations.row reads them as children.
        Stations.laidOutList(radio);
        return radio;
    }

    /** Long-presses the row; its context menu's entries, and the entry named (if any) is chosen. */
    private static List<String> contextMenu(Radio68155 radio, int position, String entry)
    {
        ListView menu = Stations.longPress(Stations.row(radio, position));
        List<String> entries = Stations.entries(menu);
        // With a null entry nothing is tapped, because indexOf(null) is -1; the menu is only
        // opened and listed.
        Stations.tap(menu, entry);
        return entries;
    }

    @Test
    public void listsItsTracksPlaysATappedRowFollowsThePlayerAndTheMenuAndIndicatorsReachTheService() throws Exception
    {
        Radio68155 radio = open();
        RecyclerView recycler = Stations.list(radio);
        // asset, stream and file as listed, the remote playlist replaced by its two entries
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Station tone", ((TextView) Stations.row(radio, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("The interview", ((TextView) Stations.row(radio, 2).findViewById(R.id.title)).getText().toString());
        assertEquals("Morning show", ((TextView) Stations.row(radio, 3).findViewById(R.id.title)).getText().toString());

        Stations.row(radio, 2).performClick();
        // runPlaylistManager drained every recorded start, so the next one recorded is the tap's
        // play start.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

        Stations.sendState("Playing");
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // The indicators under the seek bar step on from the mode in force.
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
        // A single tap from ALL_TRACKS gives OFF.
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception
    {
        Radio68155 radio = open();
        // Two passes: the first fetches the track info, and the second must be answered without a
        // task.
        for (int pass = 0; pass < 2; pass++)
        {
            contextMenu(radio, 1, "Track info");
            // Only the first pass asks the server; the second remembers the stream gave nothing.
            assertEquals(pass == 0, radio.trackInfoTask != null);
            // finish accepts a null task; then it only idles the main looper.
            Stations.finish(radio.trackInfoTask);
            Dialog info = ShadowDialog.getLatestDialog();
            // The title shows even without listener data, and the status text is hidden.
            assertEquals("On air", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
    }

    @Test
    public void deleteDownloadedFileFromTheContextMenuRemovesTheCachedFile() throws Exception
    {
        // The interview is downloaded first, through the cache service and its downloader.
        cache.download(INTERVIEW, false, false);
        // The download is started before the station opens, so the first recorded start is the
        // downloader's.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        Stations.runIntentService(FileDownloader.class, download);
        File file = new File(cache.getItem(INTERVIEW).path);
        assertTrue(cache.getItem(INTERVIEW).downloaded);
        assertTrue(file.exists());

        // The station opens after the download, so its menu reflects the cached file.
        Radio68155 radio = open();
        List<String> entries = contextMenu(radio, 2, "Delete downloaded file");
        // Passing the entries as the message shows the whole menu when the check fails.
        assertTrue(entries.toString(), entries.contains("Delete downloaded file"));
        assertFalse(entries.contains("Download for offline play"));
        // Wait for the deletion: at most 500 passes of 10 ms each, about 5 s, idling the main
        // looper every pass. The asserts below catch a timeout.
        for (int i = 0; i < 500 && cache.getItem(INTERVIEW).downloaded; i++)
        {
            Thread.sleep(10);
            Stations.idle();

        }
        assertFalse(file.exists());
        assertFalse(cache.getItem(INTERVIEW).downloaded);
        // the file can be downloaded again; a stream offers no download at all
        assertTrue(contextMenu(radio, 2, null).contains("Download for offline play"));
        // Row 1 is the stream.
        assertFalse(contextMenu(radio, 1, null).contains("Download for offline play"));
    }
}
