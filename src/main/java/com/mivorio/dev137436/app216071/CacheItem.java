package com.mivorio.dev137436.app216071;

/**
 * One entry of the offline cache: the state of a track's download and whether its file is there.
 */
public class CacheItem
{
    /** Broadcast by name() in the cache's STATUS_CHANGE broadcast. */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance; empty() always returns this same object, so it can be compared by
     * reference.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, null);

    public final CacheState state;
    /** The entry has a downloaded file. */
    public final boolean downloaded;
    /** Where the downloaded file is, or null. */
    public final String path;

    /**
     * The fields are final, so an item never changes; a new state means a new item.
     */
    public CacheItem(CacheState state, boolean downloaded, String path)
    {
        this.state = state;
        this.downloaded = downloaded;
        this.path = path;
    }

    /** The shared "no entry" item. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
