package com.mivorio.dev137436.app216071;

import android.os.Environment;

/**
 * The rules for the audio cache: downloaded files are kept on external storage, so caching works
 * only while that storage is mounted.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Whether the external storage that holds the cache is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts: a read-only mount or any other state turns the cache off.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded files are kept: as long as their storage is there. */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /** Whether a track queued for download is downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        // Always true, so every queued track is downloaded without asking.
        return true;
    }
}
