package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the index file named by FILENAME (in the app's files folder) and broadcasts LOADED with
 * FILENAME and the AudioCacheMap in AUDIO_CACHE, or CANCELLED or ERROR with FILENAME. A file that
 * does not exist yet loads as an empty cache, so a station's first index starts empty.
 */
public class AudioCacheLoader extends IntentService
{
  public static final String broadcastLoaded = "com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.LOADED";
  public static final String broadcastCancelled = "com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.CANCELLED";
  public static final String broadcastError = "com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.ERROR";

  /**
   * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
   * thread.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.extraFileName);
    // With no name there is no file to read, so ERROR goes out with the same null or empty
    // FILENAME.
    if (fileName == null || fileName.length() == 0)
    {
      sendResult(broadcastError, fileName, null);
      return;
    }
    File file = getFileStreamPath(fileName);
    AudioCacheMap cache;
    try
    {
      if (!file.exists())
      {
        cache = new AudioCacheMap();
      }
      else
      {
        // Buffered, because the index is read a field at a time.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try
        {
          cache = AudioCacheMap.read(in);
        }
        finally
        {
          in.close();
        }
      }
    }
    catch (IOException ex)
    {
      // A truncated index (EOFException) also ends here, as ERROR with no cache.
      ex.printStackTrace();
      sendResult(broadcastError, fileName, null);
      return;
    }
    // Only LOADED carries the cache. A CANCELLED broadcast carries just FILENAME.
    sendResult(cancelled ? broadcastCancelled : broadcastLoaded, fileName, cancelled ? null : cache);
  }

  private void sendResult(String action, String fileName, AudioCacheMap cache)
  {
    Intent broadcast = new Intent(action);
    // Receivers only get these broadcasts if their filters list category DEFAULT.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.extraFileName, fileName);
    if (cache != null)
    {
      broadcast.putExtra(AudioCacheService.extraAudioCache, cache);
    }
    sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy()
  {
    // Stopped while reading: CANCELLED is sent instead of LOADED.
    cancelled = true;
    super.onDestroy();
  }
}
