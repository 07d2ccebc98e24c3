package com.mivorio.dev137436.app216071;

/**
 * How a station plays a remote track: streamed, or downloaded first. Stored by name under
 * DEFAULT_PLAY_MODE (see PodcastPreferences), so the constant names must stay as they are.
 */
public enum PlayerMode {
    STREAM,
    /**
     * Renaming or removing a constant leaves stored names that no longer match any constant.
     */
    DOWNLOAD
}
