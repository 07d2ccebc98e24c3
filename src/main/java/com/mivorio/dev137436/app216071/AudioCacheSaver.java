package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in the AUDIO_CACHE extra to the index file named by FILENAME (in
 * the app's files folder) and broadcasts SAVED, CANCELLED or ERROR with that FILENAME. The index is
 * written to a temporary file first, so a failed or cancelled save leaves the previous one intact.
 */
public class AudioCacheSaver extends IntentService
{
  public static final String broadcastSaved = "com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.SAVED";
  public static final String broadcastCancelled = "com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.CANCELLED";
  public static final String broadcastError = "com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.ERROR";

  /**
   * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.extraFileName);
    AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.extraAudioCache);
    // With a bad request the index file is never touched.
    if (fileName == null || fileName.length() == 0 || cache == null)
    {
      sendResult(broadcastError, fileName);
      return;
    }
    File file = getFileStreamPath(fileName);
    // The temporary file sits next to the index, so the rename stays within one folder.
    File temp = new File(file.getPath() + ".tmp");
    try
    {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
      try
      {
        cache.write(out);
      }
      finally
      {
        out.close();
      }
      // Cancellation is checked only once the write is done. A cancel during the write still
      // writes the whole temp file, then drops it.
      if (cancelled)
      {
        temp.delete();
        sendResult(broadcastCancelled, fileName);
      }
      else if (temp.renameTo(file))
      {
        sendResult(broadcastSaved, fileName);
      }
      else
      {
        // If the rename fails the old index is kept. Throwing sends it to the catch, which deletes
        // the temp file and reports ERROR.
        throw new IOException("Unable to replace " + file);
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      // Deleting a temp file that was never created just returns false.
      temp.delete();
      sendResult(broadcastError, fileName);
    }
  }

  private void sendResult(String action, String fileName)
  {
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.extraFileName, fileName);
    sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy()
  {
    // Stopped while writing: the temporary file is dropped and CANCELLED sent instead of SAVED.
    cancelled = true;
    super.onDestroy();
  }
}
