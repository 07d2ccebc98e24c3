package com.mivorio.dev137436.app216071;

import android.os.Environment;

/**
 * Static cache preferences and device checks used by the cache service and the stations.
 */
public class CachePolicy
{
  /** Whether external storage, where cached audio files go, is mounted and writable. */
  public static boolean isStorageAvailable()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
