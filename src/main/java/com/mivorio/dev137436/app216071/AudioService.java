package com.mivorio.dev137436.app216071;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

/**
 * Plays a station's playlist (or, in a subclass, the sounds its Intents name) with MediaPlayer.
 * Clients start it with the action Intents below and bind to it; it reports what it does in
 * broadcasts (category DEFAULT): STATE_CHANGED, POSITION_CHANGED while playing, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, Callback
{
    /** The names are sent in STATE_CHANGED and parsed back with named. */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused;

        /** The state a STATE_CHANGED names, or null when the name is missing or no state's. */
        public static PlaybackState named(String name)
        {
            try
            {
                return valueOf(name);
            }
            catch (RuntimeException e)
            {
                return null;
            }
        }
    }

    /** Whether the service holds the audio focus, and if not, whether it may play on quietly. */
    public enum AudioState
    {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    public static final String ACTION_START = "com.mivorio.dev137436.app216071.audio.action.START";
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app216071.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app216071.extra.PLAYER_TYPE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app216071.extra.AUTOPLAY";
    public static final String EXTRA_STATE = "com.mivorio.dev137436.app216071.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app216071.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app216071.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app216071.broadcast.ERROR";

    /** getSourceType(): play(Intent) plays the playlist's track at TRACK_INDEX. */
    static final int SOURCE_PLAYLIST = 0;
    /** getSourceType(): play(Intent) plays the asset named by the Intent's data, or the current sound again. */
    static final int SOURCE_INTENT = 1;
    /** getLoadType(): loadUrl(Intent) plays the URL as a live stream. */
    static final int LOAD_STREAM = 1;
    /** getLoadType(): loadUrl(Intent) plays the URL as a remote file, which can be rewound. */
    static final int LOAD_FILE = 2;

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final float DUCK_VOLUME = 0.2f;

    /** Which kind of client player started the service (the stations send 3). */
    public int playerType;
    AudioState audioState = AudioState.NoFocusNoDuck;
    AudioFocusHandler focusHandler;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControls player;

    private Playlist playlist;
    /** The track loaded into the player (kept after it stops, so it can be played again). */
    private AudioItem currentItem;
    private boolean autoPlay;
    /** A pause the user asked for is not undone when the audio focus comes back. */
    private boolean pausedByUser;
    private String notificationText = "";
    private RepeatingTask positionUpdates;

    private final MediaPlayer.OnPreparedListener starter = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            if (player == null || player.mediaPlayer != mediaPlayer)
            {
                return;
            }
            player.prepared = true;
            if (!currentItem.isAsset())
            {
                onUrlLoaded(currentItem.uri);
            }
            // A pause during preparation holds the track until it is played again.
            if (playbackState == PlaybackState.Preparing)
            {
                start();
            }
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
        {
            if (player != null && player.mediaPlayer == mediaPlayer && !currentItem.isAsset())
            {
                onUrlProgress(currentItem.uri, 100 - percent);
            }
        }
    };

// Service

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusHandler = new AudioFocusHandler(this, this);
        positionUpdates = new RepeatingTask(new Runnable()
        {
            @Override
            public void run()
            {
                if (playbackState == PlaybackState.Playing)
                {
                    Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
                    broadcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
                    sendBroadcast(broadcast);
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        positionUpdates.stop();
        releaseMediaPlayer();
        abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_START.equals(action))
            {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, autoPlay))
                {
                    play(intent);
                }
            }
            else if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getNextAction().equals(action))
            {
                skip();
            }
            else if (getPreviousAction().equals(action))
            {
                previous();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

// Intent Actions

    public String getPlayAction() { return "com.mivorio.dev137436.app216071.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev137436.app216071.audio.action.PAUSE"; }
    public String getSkipAction() { return "com.mivorio.dev137436.app216071.audio.action.SKIP"; }
    public String getStopAction() { return "com.mivorio.dev137436.app216071.audio.action.STOP"; }
    public String getRewindAction() { return "com.mivorio.dev137436.app216071.audio.action.REWIND"; }
    public String getPreviousAction() { return "com.mivorio.dev137436.app216071.audio.action.PREVIOUS"; }

    /** The next track is a skip: the same action. */
    public String getNextAction() { return getSkipAction(); }

// Hooks for subclasses

    protected void onPlayStart()
    {
    }

    protected void onPlayPause()
    {
    }

    protected void onPlayStop()
    {
    }

    /** Where play(Intent) takes its track from: SOURCE_PLAYLIST or SOURCE_INTENT. */
    int getSourceType()
    {
        return SOURCE_PLAYLIST;
    }

    /** How loadUrl(Intent) plays its URL: LOAD_STREAM or LOAD_FILE. */
    int getLoadType()
    {
        return LOAD_STREAM;
    }

    /** A remote track is ready to play. */
    protected void onUrlLoaded(String url)
    {
    }

    /** A remote track is buffering: remaining is the percentage still to load. */
    protected void onUrlProgress(String url, long remaining)
    {
    }

    /** The player is about to be replaced by the next track's. */
    protected void onReset()
    {
    }

    void requestFocusIfNeeded()
    {
        if (audioState != AudioState.Focused && focusHandler != null)
        {
            if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
            {
                audioState = AudioState.Focused;
            }
        }
    }

    /** Gives the focus back, so that other apps play at full volume again; the next play asks anew. */
    void abandonFocus()
    {
        if (focusHandler != null)
        {
            focusHandler.audioManager.abandonAudioFocus(focusHandler);
            audioState = AudioState.NoFocusNoDuck;
        }
    }

// Playback

    /**
     * Plays the track the Intent names (see getSourceType). The track already loaded resumes when
     * paused and goes on when playing; any other track starts from the beginning.
     */
    void play(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item;
        String folder = "";
        if (getSourceType() == SOURCE_INTENT)
        {
            Uri data = intent.getData();
            item = data == null ? currentItem : new AudioItem(data.getPath().replaceFirst("^/", ""), data.getLastPathSegment(), "", AudioItem.SourceType.ASSET);
        }
        else
        {
            if (playlist == null || playlist.size() == 0)
            {
                sendError(getString(R.string.audio_error_no_playlist));
                return;
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
            item = playlist.getCurrentItem();
            folder = playlist.folder;
        }
        if (item == null)
        {
            return;
        }
        if (player != null && item.isSameTrack(currentItem))
        {
            if (playbackState == PlaybackState.Paused)
            {
                resume();
            }
            return;
        }
        startTrack(item, folder);
    }

    void pause(boolean userRequested)
    {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
        {
            pausedByUser = userRequested;
            if (player.prepared)
            {
                player.mediaPlayer.pause();
            }
            positionUpdates.stop();
            setState(PlaybackState.Paused);
            onPlayPause();
            updateNotification();
        }
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
        {
            pause(true);
        }
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
        {
            play(intent);
        }
    }

    void stop()
    {
        if (playbackState == PlaybackState.Stopped && player == null)
        {
            return;
        }
        positionUpdates.stop();
        releaseMediaPlayer();
        abandonFocus();
        setState(PlaybackState.Stopped);
        onPlayStop();
        setNotificationText("");
        updateNotification();
        stopSelf();
    }

    /** The next track in the playlist's order; past the last one playback stops. */
    void skip()
    {
        if (getSourceType() == SOURCE_PLAYLIST && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
        {
            startTrack(playlist.getCurrentItem(), playlist.folder);
        }
        else
        {
            stop();
        }
    }

    /** The previous track in the playlist's order; before the first one the track starts over. */
    void previous()
    {
        if (getSourceType() == SOURCE_PLAYLIST && playlist != null && playlist.previous())
        {
            startTrack(playlist.getCurrentItem(), playlist.folder);
        }
        else
        {
            rewind();
        }
    }

    void rewind()
    {
        if (player != null && player.supports(PlayerControls.Control.SEEK_TO))
        {
            player.seekTo(0);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, 0);
            sendBroadcast(broadcast);
        }
    }

    /** Plays the URL in the Intent's data, as getLoadType() says. */
    void loadUrl(Intent intent)
    {
        Uri data = intent.getData();
        if (data != null)
        {
            AudioItem.SourceType type = getLoadType() == LOAD_FILE ? AudioItem.SourceType.FILE : AudioItem.SourceType.STREAM;
            startTrack(new AudioItem(data.toString(), data.getLastPathSegment(), "", type), "");
        }
    }

    private void startTrack(AudioItem item, String folder)
    {
        positionUpdates.stop();
        releaseMediaPlayer();
        onReset();
        currentItem = item;
        requestFocusIfNeeded();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(starter);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        player = new PlayerControls(mediaPlayer, !item.type.isLiveStream());
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        setNotificationText(getTitle());
        updateNotification();
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
            {
                // A downloaded copy of a remote file plays offline.
                File downloaded = new File(new AudioCacheMap().getDownloadPath(item.uri));
                mediaPlayer.setDataSource(item.isDownloadable() && downloaded.exists() ? downloaded.getPath() : item.uri);
            }
            mediaPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            // A missing asset or a URL the player can't open.
            fail();
        }
    }

    private void start()
    {
        requestFocusIfNeeded();
        player.mediaPlayer.setVolume(1f, 1f);
        player.mediaPlayer.start();
        onPlayStart();
        onPrepared(player.mediaPlayer);
        positionUpdates.start();
    }

    private void resume()
    {
        if (player.prepared)
        {
            start();
        }
        else
        {
            setState(PlaybackState.Preparing);
        }
    }

    private void releaseMediaPlayer()
    {
        if (player != null)
        {
            player.mediaPlayer.release();
            player = null;
        }
    }

    /** Stops and reports that the current track can't be played. */
    private void fail()
    {
        AudioItem item = currentItem;
        stop();
        sendError(getString(R.string.audio_error_playing, item.title));
    }

    private void sendError(String message)
    {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }

// Event Handlers

    /** The prepared track has started playing. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        setState(PlaybackState.Playing);
        setNotificationText(getTitle());
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (getSourceType() == SOURCE_PLAYLIST && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            startTrack(playlist.getCurrentItem(), playlist.folder);
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        return true;
    }

    /** Audio focus lost: play on quietly when allowed, else pause until it comes back. */
    @Override
    public void onResult(boolean canDuck)
    {
        audioState = canDuck ? AudioState.NoFocusCanDuck : AudioState.NoFocusNoDuck;
        if (canDuck)
        {
            if (player != null && player.prepared)
            {
                player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        }
        else
        {
            pause(false);
        }
    }

    /** Audio focus regained. */
    @Override
    public void onComplete()
    {
        audioState = AudioState.Focused;
        if (player != null && player.prepared)
        {
            player.mediaPlayer.setVolume(1f, 1f);
        }
        if (playbackState == PlaybackState.Paused && !pausedByUser)
        {
            resume();
        }
    }

// State and notification

    void setState(PlaybackState state)
    {
        playbackState = state;
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null)
        {
            broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(broadcast);
    }

    /** The text of the notification, also broadcast as the now-playing text. */
    void setNotificationText(String text)
    {
        notificationText = text;
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(broadcast);
    }

    /** Shows the notification while a track is loaded, and takes it away when playback stops. */
    void updateNotification()
    {
        if (playbackState == PlaybackState.Stopped)
        {
            stopForeground(true);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.getNotification());
    }

    private Intent newBroadcast(String action)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

// Queries and settings for bound clients

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The current track's title, or "" when there is none. */
    public String getTitle()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    /** The playing position in milliseconds, or -1 when no track is ready. */
    public int getPosition()
    {
        return player != null ? player.getPosition() : -1;
    }

    /** The track's length in milliseconds, or 0 for a live stream or when no track is ready. */
    public int getDuration()
    {
        return player != null ? player.getDuration() : 0;
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether START without an AUTOPLAY extra plays the track at TRACK_INDEX. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /** Whether a track is loaded into the player. */
    public boolean hasTrack()
    {
        return player != null;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** Stops the current track and lets its player go, so it plays from the start next time. */
    public void releasePlayer()
    {
        stop();
    }
}
