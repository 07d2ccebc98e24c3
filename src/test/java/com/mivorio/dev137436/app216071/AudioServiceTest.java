/*
 * Robolectric tests that drive AudioService and its soundboard subclass through onStartCommand,
 * the way the system would. Each test starts from media registered with ShadowMediaPlayer, so
 * playback needs no network or real decoder. Time then moves only when idle steps the main
 * looper's clock, which fires preparation and completion at exact, predictable moments. The tests
 * read back what the service did from the broadcasts it sent, the shadow player's state and the
 * foreground notification; states() clears the recorded broadcasts, so each assertion sees only
 * what happened since the last call.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The addresses are only keys into the media registered below; the shadow player matches the
     * data source string and opens no connection.
     */
    private static final String ONE = "http://127.0.0.1:1/one.mp3";
    private static final String TWO = "http://127.0.0.1:1/two.mp3";
    private static final String BROKEN = "http://127.0.0.1:1/broken.mp3";
    /** Track length and preparation time of the registered media, in ms. */
    private static final int DURATION = 5000;
    private static final int PREPARATION = 100;
    /**
     * Same string as getPlayAction(), so a PLAY Intent can be built before any service exists.
     */
    private static final String PLAY = "com.mivorio.dev137436.app216071.audio.action.PLAY";

    /**
     * Serves as the Intents' context and, through shadowOf, as the record of every broadcast the
     * service sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void registerMedia()
    {
        // Each registered track takes 100 ms to prepare and 5000 ms to play, which gives the idle
        // sums in the tests their meaning.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        // setDataSource on this URL throws, which lands in startTrack's catch and so in fail().
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("no such file"));
        // A fresh two-track playlist per test, so an index moved by one test never leaks into the
        // next.
        playlist = new Playlist("test", "Test", Arrays.asList(
                new AudioItem(ONE, "One", "", AudioItem.SourceType.FILE),
                new AudioItem(TWO, "Two", "", AudioItem.SourceType.FILE)));
    }

    private AudioService start(Intent intent)
    {
        // create() runs onCreate, which builds the focus handler and the position task;
        // onStartCommand is called by hand so the playlist is in place first, since play() without
        // one only broadcasts the no-playlist error.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        service.setPlaylist(playlist);
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private void send(AudioService service, String action)
    {
        // An Intent with only an action: a PLAY sent this way has no TRACK_INDEX, so play() keeps
        // the playlist's current index.
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 2);
        idle(0);
    }

    private static void idle(int ms)
    {
        // Moves the main looper's clock ahead by ms and runs every task that comes due; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts of one action since the last call, in order. */
    private List<Intent> broadcasts(String action)
    {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (action.equals(intent.getAction()))
            {
                // Every broadcast the service sends goes through newBroadcast, which adds this
                // category.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts(AudioService.BROADCAST_STATE_CHANGED))
        {
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
        // Clearing here is what lets the next states() or broadcasts() see only later events.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void startPlaysTheFirstTrackWithNotificationAndPositionUpdates()
    {
        Intent intent = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        intent.putExtra(AudioService.EXTRA_AUTOPLAY, true);
        AudioService service = start(intent);
        // After 100 ms the shadow player has prepared, and starter has called start(), which
        // broadcasts Playing.
        idle(PREPARATION);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getTitle());
        assertTrue(service.isPlaying());
        // The START Intent's PLAYER_TYPE extra is read in onStartCommand, before play() runs.
        assertEquals(3, service.playerType);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player.mediaPlayer).getState());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        idle(1000);
        List<Intent> positions = broadcasts(AudioService.BROADCAST_POSITION_CHANGED);
        assertFalse(positions.isEmpty());
        // The position task only broadcasts while Playing; after a second of play, the first
        // position it reports is past 0.
        assertTrue(positions.get(0).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1) > 0);
    }

    @Test
    public void aDownloadedFilePlaysFromItsLocalCopy() throws IOException
    {
        // An empty file at the download path is enough, because startTrack only checks that the
        // file exists; it must be registered too, or the shadow player would not know it.
        File copy = new File(new AudioCacheMap().getDownloadPath(TWO));
        copy.getParentFile().mkdirs();
        new FileOutputStream(copy).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        Intent play = new Intent(PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        AudioService service = start(play);

        // No idle is needed: startTrack sets the data source synchronously, before preparation.
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(service.player.mediaPlayer).getDataSource());
    }

    @Test
    public void pausePlayAndStopChangeTheStateAndBroadcastIt()
    {
        Intent play = new Intent(PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        AudioService service = start(play);
        idle(PREPARATION);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Two", service.getCurrentItem().title);

        send(service, service.getPauseAction());
        // Read before states(), which clears the broadcasts this list comes from.
        List<Intent> paused = broadcasts(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals("Two", ((AudioItem) paused.get(0).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).title);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player.mediaPlayer).getState());

        // Play on the paused track resumes it, without preparing it again.
        service.onStartCommand(play, 0, 3);
        // The same track while Paused goes through resume(); the player is already prepared, so
        // start() runs at once and no Preparing is sent.
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player.mediaPlayer).getState());

        send(service, service.getStopAction());
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCompletedTrackIsFollowedPerTheRepeatMode()
    {
        Intent play = new Intent(PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        AudioService service = start(play);
        // One prepares at 100 ms and completes at 5100; onCompletion advances to Two, which
        // prepares at 5200 and is playing.
        idle(PREPARATION + DURATION + PREPARATION);
        // Without repeat the next track follows, and playback stops after the last one.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Two completes at 10200; with no repeat there is no next track, so onCompletion calls
        // stop().
        idle(DURATION);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onStartCommand(play, 0, 3);
        // The stop released the player, so this play starts a new track: One ends at 5100, Two at
        // 10200, and the playlist wraps to One, prepared at 10300.
        idle(PREPARATION + DURATION + PREPARATION + DURATION + PREPARATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // One completes 5000 ms after it started and is prepared again 100 ms later, so the index
        // stays at 0.
        idle(DURATION + PREPARATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist()
    {
        Intent play = new Intent(PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        AudioService service = start(play);
        idle(PREPARATION);

        send(service, service.getNextAction());
        idle(PREPARATION);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(DataSource.toDataSource(TWO), shadowOf(service.player.mediaPlayer).getDataSource());
        assertFalse(broadcasts(AudioService.BROADCAST_TRACK_CHANGED).isEmpty());

        send(service, service.getPreviousAction());
        idle(PREPARATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Past the last track, next stops.
        send(service, service.getNextAction());
        send(service, service.getNextAction());
        assertTrue(service.isStopped());
    }

    @Test
    public void aFocusLossPausesUntilTheFocusReturnsUnlessTheUserPaused()
    {
        AudioService service = start(new Intent(PLAY, null, app, AudioService.class));
        idle(PREPARATION);
        assertEquals(AudioService.AudioState.Focused, service.audioState);

        // A plain loss pauses with userRequested false, so the gain that follows resumes.
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        send(service, service.getPauseAction());
        // pause acts only on Playing or Preparing, so whatever this loss does, pausedByUser stays
        // true from the user's pause and onComplete does not resume.
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void stopAndDestroyGiveTheFocusBackAndTheNextPlayAsksAgain()
    {
        ShadowAudioManager audioManager = shadowOf(app.getSystemService(AudioManager.class));
        AudioService destroyed = start(new Intent(PLAY, null, app, AudioService.class));
        idle(PREPARATION);
        destroyed.onDestroy();
        // abandonFocus passes the focus handler itself as the listener, which the shadow audio
        // manager records.
        assertSame(destroyed.focusHandler, audioManager.getLastAbandonedAudioFocusListener());

        AudioService service = start(new Intent(PLAY, null, app, AudioService.class));
        idle(PREPARATION);
        send(service, service.getStopAction());
        assertSame(service.focusHandler, audioManager.getLastAbandonedAudioFocusListener());

        // stop reset audioState to NoFocusNoDuck, so requestFocusIfNeeded asks again and the state
        // returns to Focused.
        service.onStartCommand(new Intent(PLAY, null, app, AudioService.class), 0, 3);
        idle(PREPARATION);
        assertEquals(AudioService.AudioState.Focused, service.audioState);
    }

    @Test
    public void anUnplayableSourceStopsAndBroadcastsAnError()
    {
        // Reassigned before start(), which hands this field to the service.
        playlist = new Playlist("test", "Test", Arrays.asList(new AudioItem(BROKEN, "Broken", "", AudioItem.SourceType.STREAM)));
        AudioService service = start(new Intent(PLAY, null, app, AudioService.class));
        idle(PREPARATION);

        List<Intent> errors = broadcasts(AudioService.BROADCAST_ERROR);
        assertEquals(1, errors.size());
        // fail() reads the title before stop(), then formats it into the error string.
        assertEquals("Unable to play Broken", errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // Preparing is sent before setDataSource throws; no Playing ever follows.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertFalse(service.hasTrack());
    }

    @Test
    public void soundboardPlayOnAPlayingSoundStartsItOver()
    {
        Intent url = new Intent("com.mivorio.dev137436.app216071.soundboard.action.URL", Uri.parse(ONE), app, SoundboardService.class);
        // Built with Robolectric's startCommand because the soundboard plays the URL in the
        // Intent's data and needs no playlist.
        SoundboardService service = Robolectric.buildService(SoundboardService.class, url).create().startCommand(0, 1).get();
        idle(PREPARATION + 2000);
        assertTrue(service.isPlaying());
        // Started at 100 ms and idled to 2100 ms, so the shadow player has advanced at least 2000
        // ms.
        assertTrue(service.getPosition() >= 2000);

        service.onStartCommand(new Intent(service.getPlayAction(), null, app, SoundboardService.class), 0, 2);
        idle(0);
        assertTrue(service.isPlaying());
        // A PLAY without data on the sound already playing restarts it rather than leaving it
        // where it was.
        assertTrue(service.getPosition() < 100);

        List<Intent> texts = broadcasts(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        assertEquals("one.mp3 (Playing)", texts.get(texts.size() - 1).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        // pauseIfPlaying pauses only from Playing; playIfPaused below plays only from Paused.
        service.onStartCommand(new Intent("com.mivorio.dev137436.app216071.soundboard.action.PAUSE_IF_PLAYING", null, app, SoundboardService.class), 0, 3);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent("com.mivorio.dev137436.app216071.soundboard.action.PLAY_IF_PAUSED", null, app, SoundboardService.class), 0, 4);
        assertTrue(service.isPlaying());
    }
}
