package com.mivorio.dev137436.app216071;

/**
 * Lets callers check whether something is playing and start its playback.
 */
public interface Playable
{
    boolean isPlaying();
    void play();
}
