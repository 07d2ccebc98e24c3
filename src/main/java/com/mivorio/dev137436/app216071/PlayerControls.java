package com.mivorio.dev137436.app216071;

import android.media.MediaPlayer;

/**
 * The media player of the track AudioService is playing, with what that track allows: a live
 * stream has no position to seek to.
 */
public class PlayerControls
{
    public enum Control
    {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final boolean seekable;
    /** Set once the player is prepared; until then it can't be started or asked for a position. */
    boolean prepared;

    PlayerControls(MediaPlayer mediaPlayer, boolean seekable)
    {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    public boolean supports(Control control)
    {
        // SEEK_TO is the only control. It needs both a seekable track and a prepared player,
        // because seeking an unprepared MediaPlayer is an illegal state.
        return control == Control.SEEK_TO && seekable && prepared;
    }

    public void seekTo(int positionMs)
    {
        if (supports(Control.SEEK_TO))
        {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /** The playing position in milliseconds, or -1 before the player is prepared. */
    int getPosition()
    {
        // getCurrentPosition() is called only on a prepared player.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or 0 for a live stream or before the player is prepared. */
    int getDuration()
    {
        return prepared && seekable ? mediaPlayer.getDuration() : 0;
    }
}
