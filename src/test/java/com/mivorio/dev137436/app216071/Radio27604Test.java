package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio27604Test
{
    private Application app;
    private AudioService service;

    @Before
    public void bindAudioService()
    {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(service));
    }

    /** Opens the station from the home screen, as a user would. */
    private Radio27604 launchFromHome()
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if ("Radio 27604".equals(list.getAdapter().getItem(i)))
            {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent launch = shadowOf(home).getNextStartedActivity();
        Radio27604 radio = Robolectric.buildActivity(Radio27604.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return radio;
    }

    private static View row(Radio27604 radio, int position)
    {
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        return recycler.getChildAt(position);
    }

    /** The last service the app started of the given class. */
    private Intent lastStarted(Class<?> serviceClass)
    {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
            {
                found = intent;
            }
        }
        return found;
    }

    private void broadcastState(String state)
    {
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev137436.app216071.extra.STATE", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksPlaysATappedRowAndFollowsThePlayerState()
    {
        Radio27604 radio = launchFromHome();
        RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Station intro", ((TextView) row(radio, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Live stream", ((TextView) row(radio, 1).findViewById(R.id.title)).getText().toString());
        assertEquals("Featured track", ((TextView) row(radio, 2).findViewById(R.id.title)).getText().toString());

        row(radio, 1).performClick();

        Intent play = lastStarted(AudioService.class);
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        assertEquals("Live stream", service.getPlaylist().getItem(1).title);

        View playButton = radio.findViewById(R.id.play);
        View pauseButton = radio.findViewById(R.id.pause);
        broadcastState("Playing");
        assertEquals(View.GONE, playButton.getVisibility());
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        broadcastState("Paused");
        assertEquals(View.VISIBLE, playButton.getVisibility());
        assertEquals(View.GONE, pauseButton.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuReachTheService()
    {
        Radio27604 radio = launchFromHome();

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);

        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepFromTheCurrentMode()
    {
        Radio27604 radio = launchFromHome();
        View shuffle = radio.findViewById(R.id.indicator_shuffle);
        View repeat = radio.findViewById(R.id.indicator_repeat);

        shuffle.performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        shuffle.performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());

        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    /**
     * Long-presses the row and picks the entry with this title from its context menu; what the
     * entry starts runs, what it posts waits for the next idle.
     */
    private static void chooseFromContextMenu(Radio27604 radio, int position, String entry)
    {
        row(radio, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            if (entry.equals(String.valueOf(menu.getAdapter().getItem(i))))
            {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
    }

    /** Lets the running track info lookup finish and returns the text of the dialog it opens. */
    private static String trackInfoShown(Radio27604 radio) throws Exception
    {
        if (radio.trackInfoTask != null)
        {
            ((AsyncTask<?, ?, ?>) radio.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] { R.id.title_text, R.id.shoutcast_text, R.id.description_text })
        {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
            {
                text.append(view.getText()).append('|');
            }
        }
        return text.toString();
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception
    {
        LoopbackServer server = new LoopbackServer();
        try
        {
            server.serve("/7.html", "text/html", "<html><body>Stream offline</body></html>".getBytes("UTF-8"));
            server.route(0);
            Radio27604 radio = launchFromHome();

            chooseFromContextMenu(radio, 1, "Track info");
            assertNotNull(radio.trackInfoTask);
            assertEquals("Live stream|The station's live broadcast|", trackInfoShown(radio));

            ShadowDialog.getLatestDialog().dismiss();
            chooseFromContextMenu(radio, 1, "Track info");
            assertNull(radio.trackInfoTask);
            assertEquals("Live stream|The station's live broadcast|", trackInfoShown(radio));
        }
        finally
        {
            server.close();
        }
    }

    @Test
    public void setAsNotificationSoundFromTheContextMenuStartsSetRingtoneService()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio27604 radio = launchFromHome();

        chooseFromContextMenu(radio, 2, "Set as notification sound");

        Intent set = lastStarted(SetRingtoneService.class);
        assertNotNull(set);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM");
        assertEquals("http://localhost:8000/track.mp3", item.uri);
    }
}
