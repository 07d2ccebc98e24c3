/*
 * Robolectric tests that drive Radio27596 against the AudioService and AudioCacheService that
 * Stations binds before launch. Each test starts from the state set in launch: services bound,
 * activity launched, its list fetched, and every service start recorded so far drained. Because of
 * that drain, getNextStartedService in a test body only returns starts the test itself caused. The
 * tests check the rows against the track-title array, a tap's play Intent and the play/pause swap;
 * then shuffle and repeat from the menu and the indicators; then the ringtone flow through the
 * write-settings grant and the storage permission to the start of SetRingtoneService.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio27596Test
{
    /**
     * One Application per test instance; Robolectric records started services and activities on
     * it, and the tests read them back through shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Radio27596 radio;
    private RecyclerView list;

    @Before
    public void launch()
    {
        // Both services are bound before the activity launches, so they exist when it connects;
        // the returned AudioService is the object the assertions query.
        service = Stations.bindAudioService();
        Stations.bindAudioCacheService();
        radio = Stations.launch(Radio27596.class);
        list = Stations.list(radio);
        // the binding to AudioService is recorded as a start too
        while (shadowOf(app).getNextStartedService() != null)
        {
        }
    }

    @Test
    public void listsItsTracksAndATapPlaysThatTrackWithTheButtonsFollowingTheService()
    {
        String[] titles = radio.getResources().getStringArray(R.array.Radio27596_track_titles);
        // One row per array entry, in array order, checked by child index against each row's title
        // view.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }

        // Row 1 is tapped, so both the Intent's track-index extra and the playlist's current index
        // must read 1.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), started.getAction());
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", -1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Each state string flips which button is visible: Playing shows pause and hides play,
        // Paused does the reverse.
        Stations.sendState("Playing");
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        Stations.sendState("Paused");
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsReachTheService()
    {
        ShadowActivity shadow = shadowOf(radio);
        // The menu choices are checked on the service, not on the activity, so the assertions
        // prove that each choice reached AudioService.
        shadow.clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        shadow.clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // the indicators step from the playlist's current modes
        radio.onClick(radio.findViewById(R.id.indicator_shuffle));
        // From SHUFFLE, one shuffle tap gives SEQUENTIAL; from ALL_TRACKS, repeat taps give OFF
        // and then ONE_TRACK, which fixes the cycle order ALL_TRACKS, OFF, ONE_TRACK.
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
        radio.onClick(radio.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        radio.onClick(radio.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this process's uid and package on the shadow
     * AppOpsManager, so a test can deny or allow settings writes before the activity checks them.
     */
    private void setWriteSettings(int mode)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageAndStartsTheRingtoneSetter()
    {
        // With storage mounted and the op errored, the first check the ringtone entry meets is the
        // settings one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        MenuItem ringtone = Stations.find(Stations.contextMenu(list.getChildAt(2)), R.string.audio_context_menu_ringtone);
        assertNotNull(ringtone);

        // settings first: the station explains, then opens the system screen
        radio.onContextItemSelected(ringtone);
        // The latest dialog is the explanation; its positive button, after idling, opens the
        // system write-settings screen and starts no service yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stations.idle();
        Intent settings = shadowOf(radio).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // granted there: storage is asked for next
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The same Intent is fed back as a result with the op now allowed, which moves the flow on
        // to the storage permission request.
        shadowOf(radio).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        // SetRingtoneService starts only once storage is granted, with row 2's item, an empty
        // folder extra and the ringtone type.
        Stations.grant(radio, request);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
        assertEquals("http://localhost:8000/track.mp3", item.uri);
        assertEquals("", started.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }
}
