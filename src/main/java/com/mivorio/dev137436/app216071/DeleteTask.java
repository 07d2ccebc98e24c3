package com.mivorio.dev137436.app216071;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface ResultCallback
  {
    void onComplete(boolean deleted);
  }

  private final ResultCallback callback;

  public DeleteTask(ResultCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    // Only the first path is used. File.delete() returns false when nothing was deleted, including
    // when the file was already gone.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted)
  {
    if (callback != null)
    {
      callback.onComplete(deleted);
    }
  }
}
