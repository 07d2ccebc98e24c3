/*
 * Tests Radio27602, whose playlist is built by Radio27602_PlaylistManager from Intents that the
 * test runs by hand. Launch sends LOAD with the saved-file name. When LOAD finds nothing, the
 * station sends EXPAND with its track-file array, and only after EXPAND runs does the list fill
 * and the refresh action view collapse. Every other test first replays this path through
 * expandPlaylist, then taps rows, uses the mode menu and indicators, asks for track info against a
 * LoopbackServer page, or downloads and shares a remote row. The static playlist slot is cleared
 * before each launch.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Radio27602 launched from its Intent, with AudioService and AudioCacheService bound and its playlist manager run by Intent. */
@RunWith(RobolectricTestRunner.class)
public class Radio27602Test
{
    /**
     * Prefix of the manager's actions; the tests append action.LOAD or action.EXPAND.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, such as FILENAME and FILES_RES_ID.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app216071.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AudioService service;
    private AudioCacheService cache;
    private Radio27602 radio;

    @Before
    public void setUp() throws Exception
    {
        // Created before launch so it is open for any lookup a test triggers; tearDown closes it.
        server = new LoopbackServer();
        server.route(0);
        service = Stations.bindAudioService();
        cache = Stations.bindAudioCacheService();
        // The manager hands playlists over in a static slot, which outlives a test.
        Radio27602_PlaylistManager.setLoadedPlaylist(null);
        radio = Stations.launch(Radio27602.class);
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    @Test
    public void launchLoadsTheSavedPlaylistThenExpandsItsArraysWithTheSpinnerRunningUntilTheManagerAnswers()
    {
        // The first manager start after launch is LOAD, and no rows exist before it runs.
        Intent load = nextManagerIntent();
        assertEquals(MANAGER + "action.LOAD", load.getAction());
        assertEquals("Radio27602_playlist.json", load.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(0, rows().size());

        // Nothing saved yet: the manager says so, and the station asks it to expand its arrays.
        run(load);
        // Running LOAD with nothing saved makes the station send EXPAND with its track-file array
        // id, and the refresh item's action view stays expanded while it waits.
        Intent expand = nextManagerIntent();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        assertEquals(R.array.Radio27602_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertTrue(MenuItemCompat.isActionViewExpanded(refreshItem()));

        run(expand);
        // After EXPAND the list holds five rows, the last titled with its URI, and the service
        // playlist has five items too.
        assertEquals(Arrays.asList("Station intro", "Live stream", "Featured track", "Morning show",
                "http://localhost:8000/late.mp3"), rows());
        // The spinner collapses once the manager has answered.
        assertFalse(MenuItemCompat.isActionViewExpanded(refreshItem()));
        assertEquals(5, service.getPlaylist().size());
    }

    @Test
    public void tappingARowPlaysItAndThePlayPauseButtonsFollowTheService()
    {
        expandPlaylist();

        // The row is picked by adapter position through its view holder rather than by child
        // index.
        Stations.list(radio).findViewHolderForAdapterPosition(2).itemView.performClick();

        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        // The track-index extra equals the tapped position, 2.
        assertEquals(2, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        View playButton = radio.findViewById(R.id.play);
        View pauseButton = radio.findViewById(R.id.pause);
        Stations.sendState("Playing");
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals(View.GONE, playButton.getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());
    }

    @Test
    public void menuShuffleAndRepeatReachTheService()
    {
        expandPlaylist();

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
    }

    @Test
    public void theIndicatorsStepThroughTheModesFromTheCurrentOne()
    {
        expandPlaylist();
        Stations.assertIndicatorsStepOn(radio, service);
    }

    @Test
    public void aStreamWhosePageIsNoStatusLineShowsItsOwnInfoAndIsNotAskedAgain() throws Exception
    {
        // Served before expandPlaylist so the page is in place before any lookup can start.
        server.serve("/7.html", "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
        expandPlaylist();

        trackInfo(1);
        assertNotNull(radio.trackInfoTask);
        // Once the task finishes, the dialog shows the row's own title and description, with the
        // status field GONE.
        Stations.finish(radio.trackInfoTask);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The station's live broadcast",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        dialog.dismiss();
        trackInfo(1);
        // No lookup is started: the empty result is shown at once.
        assertNull(radio.trackInfoTask);
        // Idling lets the result that was shown at once reach a dialog, which must be showing.
        Stations.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRemoteFilesMenuDownloadsItInTheBackgroundAndSharesWhatIsListenedTo()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        expandPlaylist();
        String remote = "http://localhost:8000/track.mp3";

        // Row 2 is the remote file: choosing download queues it and starts FileDownloader with
        // autoplay false.
        radio.onContextItemSelected(contextMenuItem(2, R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(remote).state);
        Intent download = Stations.nextStarted(FileDownloader.class, null);
        assertEquals(remote, download.getStringExtra(AudioCacheService.extraFromUri));
        assertFalse(download.getBooleanExtra(AudioCacheService.extraAutoplay, true));
        // While the item is queued, the row offers cancel download instead.
        assertNotNull(contextMenuItem(2, R.string.audio_context_menu_cancel_download));

        radio.onContextItemSelected(contextMenuItem(2, R.string.audio_context_menu_share));
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string formatted with the title, a space and the
        // URI.
        assertEquals(radio.getString(R.string.listening_to, "Featured track " + remote),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The entry with this title in the context menu of the row at position (null: not offered). */
    private MenuItem contextMenuItem(int position, int title)
    {
        // Finds the row by adapter position and searches its context menu by string-resource
        // title; null means the entry is not offered.
        return Stations.find(Stations.contextMenu(Stations.list(radio).findViewHolderForAdapterPosition(position).itemView),
                title);
    }

    private void trackInfo(int position)
    {
        // Builds a menu item directly, its id the row position and its group id set as shown, and
        // passes it to onContextItemSelected without showing any menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        radio.onContextItemSelected(item);
    }

    /** The station's launch path as the system runs it: LOAD finds nothing, EXPAND fetches the playlist. */
    private void expandPlaylist()
    {
        // Two runs in order, LOAD first and EXPAND second, because the station sends EXPAND only
        // after LOAD has answered.
        run(nextManagerIntent());
        run(nextManagerIntent());
        assertEquals(5, rows().size());
    }

    /** The next Intent started for the playlist manager (the AudioService binding is recorded too). */
    private Intent nextManagerIntent()
    {
        // Filtering by class skips the AudioService binding recorded among the started services.
        return Stations.nextStarted(Radio27602_PlaylistManager.class, null);
    }

    private void run(Intent managerIntent)
    {
        Stations.runIntentService(Radio27602_PlaylistManager.class, managerIntent);
    }

    private MenuItem refreshItem()
    {
        // The refresh item from the shadow's options menu; an expanded action view means the
        // spinner is showing.
        return shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
    }

    /** The titles the list shows, laid out as on screen. */
    private List<String> rows()
    {
        RecyclerView list = Stations.list(radio);
        // Measured and laid out at 480 by 2000 so the RecyclerView creates its child views; only
        // the children it creates are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}

