/*
 * Specialises AudioService for soundboard playback. onStartCommand matches each incoming intent
 * action against this class's action strings and routes it to play, pause, skip, stop, rewind, URL
 * loading, or the conditional pause and play. Playing while already playing first seeks to zero,
 * so a sound restarts. Audio focus is requested as transient with ducking, and the playback hooks
 * are left empty.
 */
package com.mivorio.dev137436.app216071;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    protected final void onPlayStart()
    {
    }

    @Override
    protected final void onPlayPause()
    {
    }

    @Override
    protected final void onPlayStop()
    {
    }

    @Override
    final int getSourceType()
    {
        return 1;
    }

    @Override
    final int getLoadType()
    {
        return 2;
    }

    @Override
    protected final void onUrlLoaded(String url)
    {
    }

    @Override
    protected final void onUrlProgress(String url, long remaining)
    {
    }

    @Override
    protected final void onReset()
    {
    }

    @Override
    final void requestFocusIfNeeded()
    {
        // Duck other audio sources if they are playing
        if (audioState != AudioState.Focused && focusHandler != null)
        {
            // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short focus during which other apps may
            // lower their volume instead of stopping. The state becomes Focused only when the
            // request is granted, and nothing changes when focusHandler is null.
            if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            {
                audioState = AudioState.Focused;
            }
        }
    }

// Binder

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    // Intent Actions
    @Override
    public final String getPlayAction() { return "com.mivorio.dev137436.app216071.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.mivorio.dev137436.app216071.soundboard.action.PAUSE"; }
    @Override
    public final String getSkipAction() { return "com.mivorio.dev137436.app216071.soundboard.action.SKIP"; }
    @Override
    public final String getStopAction() { return "com.mivorio.dev137436.app216071.soundboard.action.STOP"; }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev137436.app216071.soundboard.action.REWIND"; }

// Event Handlers

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Started
        setState(PlaybackState.Playing);
        // The title is followed by the playing label in parentheses, then the notification is
        // refreshed so the new text shows.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

// Service

    @Override
    final void play(Intent intent)
    {
        // Rewind even if playing
        if (playbackState == PlaybackState.Playing && (player != null && player.supports(PlayerControls.Control.SEEK_TO)))
            player.seekTo(0);
        // When the player cannot seek, or nothing is playing, the call goes straight to the base
        // play with no rewind.
        super.play(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Take action on received intent
        if (intent != null)
        {
            String action = intent.getAction();
            // The constant-first equals keeps a null action from throwing. An unknown or null
            // action matches no branch and is ignored, and so is a null intent.
            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getSkipAction().equals(action))
            {
                skip();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev137436.app216071.soundboard.action.URL".equals(action))
            {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev137436.app216071.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app216071.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it while no start requests are pending.
        return START_NOT_STICKY;
    }
}
