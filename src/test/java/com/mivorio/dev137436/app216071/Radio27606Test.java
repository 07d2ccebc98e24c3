/*
 * Robolectric tests for Radio27606, whose playlist includes a remote playlist entry that is
 * expanded from a LoopbackServer. setUp routes the server and binds the services, and tearDown
 * closes the server after every test. Each test calls open(), which launches the station, runs its
 * playlist manager and lays out the list before the test reads rows. The tests cover tap-to-play,
 * state broadcasts, menu modes, a file's metadata dialog, and the storage-permission path into
 * SetRingtoneService.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio27606Test
{
    /**
     * URI of row 2. It keys the shadow metadata and is the URI expected in the ringtone setter's
     * item.
     */
    private static final String SHOW = "http://localhost:8000/radio27606_show.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        // The station's playlist has a remote playlist entry: the manager fetches it from here.
        server = new LoopbackServer();
        // Routed before binding, so the playlist manager can reach the server once open() runs it.
        server.route(0);
        service = Stations.bindAudioService();
        Stations.bindAudioCacheService();
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /** Opens the station from the home, then runs the playlist manager for what it was asked. */
    private Radio27606 open()
    {
        Radio27606 radio = Stations.launchFromHome(Radio27606.class, "Radio 27606");
        // LOAD finds no saved playlist, so the station asks for EXPAND; each answer is a broadcast.
        Stations.runPlaylistManager(Radio27606_PlaylistManager.class);
        // Tests read rows through recycler.getChildAt, which returns only children that are laid
        // out and attached.
        Stations.laidOutList(radio);
        return radio;
    }

    private static String text(View root, int id)
    {
        // Throws if the id is missing from root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheExpandedTracksATapPlaysThatRowAndControlsFollowTheServiceAndTheMenu() throws Exception
    {
        Radio27606 radio = open();
        RecyclerView recycler = Stations.list(radio);
        // asset, stream and file as listed, the remote playlist replaced by its two entries
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Station chime", text(recycler.getChildAt(0), R.id.title));
        assertEquals("Last night's show", text(recycler.getChildAt(2), R.id.title));
        assertEquals("Morning show", text(recycler.getChildAt(3), R.id.title));

        recycler.getChildAt(2).performClick();
        // getNextStartedService removes and returns the oldest started-service intent not yet
        // read. This check relies on the play intent being the next one queued.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));

        Stations.sendState("Playing");
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepFromTheCurrentMode()
    {
        Radio27606 radio = open();
        Stations.assertIndicatorsStepOn(radio, service);
    }

    @Test
    public void trackInfoFromARemoteFilesContextMenuShowsItsMetadata() throws Exception
    {
        // The data source must match how the lookup opens SHOW for the registered metadata to be
        // returned. It is registered before open(), so it is in place when the lookup runs.
        DataSource source = DataSource.toDataSource(SHOW, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Show");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Shows");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        Radio27606 radio = open();
        RecyclerView recycler = Stations.list(radio);

        // the long press opens the row's context menu as a dialog of its items
        recycler.getChildAt(2).performLongClick();
        Stations.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = Stations.menuList(menu);
        // "Track info" is the first entry of the file row's menu. It is clicked at position 0.
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        Stations.idle();

        // The lookup runs in the background; its result may already have been handed over.
        Stations.finish(radio.trackInfoLoader);

        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The title comes from the playlist entry, "Last night's show", not the metadata title
        // "Night Show". Artist, album and year come from the metadata.
        assertEquals("Last night's show", text(info, R.id.title_text));
        assertEquals("The Hosts", text(info, R.id.artist_text));
        assertEquals("Late Shows", text(info, R.id.album_text));
        assertEquals("2011", text(info, R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
        // A file row hides the shoutcast line and shows the year.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsAlarmSoundFromTheContextMenuAsksForStorageThenStartsTheRingtoneSetter() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only WRITE_SETTINGS is granted, so choosing the entry must first ask for storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Radio27606 radio = open();
        Stations.tap(Stations.longPress(Stations.row(radio, 2)), radio.getString(R.string.audio_context_menu_alarm_sound));
        Stations.idle();

        // storage is asked for first; granted, the setter starts for that track as an alarm
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting the request resumes the entry, which then starts the setter.
        Stations.grant(radio, request);
        Intent set = Stations.lastStarted(SetRingtoneService.class);
        assertNotNull(set);
        // Unlike Radio27604Test, the extras are read through the service's key constants.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals(SHOW, ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
    }
}

