package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio27606Test
{
    private static final String SHOW = "http://localhost:8000/radio27606_show.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        // The station's playlist has a remote playlist entry: the manager fetches it from here.
        server = new LoopbackServer();
        server.route(0);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(service));
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    /** Opens the station from the home, then runs the playlist manager for what it was asked. */
    @SuppressWarnings("unchecked")
    private Radio27606 open() throws Exception
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        int entry = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if ("Radio 27606".equals(list.getAdapter().getItem(i)))
            {
                entry = i;
            }
        }
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Radio27606 radio = Robolectric.buildActivity(Radio27606.class, intent).setup().get();
        // LOAD finds no saved playlist, so the station asks for EXPAND; each answer is a broadcast.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService())
        {
            if (started.getComponent().getClassName().endsWith("Radio27606_PlaylistManager"))
            {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(started.getComponent().getClassName()),
                        started).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return radio;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void sendState(String state)
    {
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev137436.app216071.extra.STATE", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheExpandedTracksATapPlaysThatRowAndControlsFollowTheServiceAndTheMenu() throws Exception
    {
        Radio27606 radio = open();
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        // asset, stream and file as listed, the remote playlist replaced by its two entries
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Station chime", text(recycler.getChildAt(0), R.id.title));
        assertEquals("Last night's show", text(recycler.getChildAt(2), R.id.title));
        assertEquals("Morning show", text(recycler.getChildAt(3), R.id.title));

        recycler.getChildAt(2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(2, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));

        sendState("Playing");
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        sendState("Paused");
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoFromARemoteFilesContextMenuShowsItsMetadata() throws Exception
    {
        DataSource source = DataSource.toDataSource(SHOW, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Show");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Shows");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        Radio27606 radio = open();
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);

        // the long press opens the row's context menu as a dialog of its items
        recycler.getChildAt(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = findList(menu.getWindow().getDecorView());
        assertEquals("Track info", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The lookup runs in the background; its result may already have been handed over.
        Cancellable loader = radio.trackInfoLoader;
        if (loader != null)
        {
            ((AsyncTask<?, ?, ?>) loader).get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Last night's show", text(info, R.id.title_text));
        assertEquals("The Hosts", text(info, R.id.artist_text));
        assertEquals("Late Shows", text(info, R.id.album_text));
        assertEquals("2011", text(info, R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static ListView findList(View view)
    {
        if (view instanceof ListView)
        {
            return (ListView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
