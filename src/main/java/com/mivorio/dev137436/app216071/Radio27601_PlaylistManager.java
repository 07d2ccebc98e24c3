/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, chosen by the intent action in onHandleIntent. A load reads a file through
 * Playlist.PlaylistFile and keeps it only if it is young enough. An expand builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander, and a save writes the
 * current playlist. Each outcome updates the static currentPlaylist, is stored as a PlaylistStatus
 * in shared preferences for the static status checks, and is announced by broadcast. A CANCEL
 * intent is handled in onStartCommand on the main thread, which flags the service and cancels the
 * worker's loader or expander.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27601_PlaylistManager extends IntentService {
  /**
   * Set only by a CANCEL intent and never cleared, so once it is set every later load or expand
   * that this service instance runs ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
   * read them on the main thread. They keep the last loader and expander even after the work ends.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the value setStatus last stored in preferences. broadcastError and the not-loaded
   * broadcast read this field, not the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Shared by the whole process through the static accessors. A successful load or expand replaces
   * it, and SAVE writes whatever it holds.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns the playlist only when the file loads without being cancelled or failing and is young
   * enough; otherwise it returns null. A cancelled or failed load leaves the status unchanged, so
   * it is still LOADING when called from onHandleIntent.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
    long now = -1;
    Playlist returnVal = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null) {
      try {
        // The clock is read before loading, so the time spent reading the file does not count
        // toward its age.
        now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long age = now - this.loader.timestamp;
          // A max age of zero or less turns the age check off. A timestamp later than now gives a
          // negative age, which is rejected. For example, with the default of 86400000 ms, a file
          // saved 90000000 ms ago is STALE and null is returned.
          if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
            returnVal = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
          else {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        // A missing file is reported apart from other I/O errors; in both cases the result stays
        // null.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return returnVal;
  }
  
  /**
   * Reads the status from shared preferences, so any component with a context can check progress
   * without binding to the service. Returns UNKNOWN if nothing has been stored yet. The stored
   * string is a PlaylistStatus name, as written by setStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * On success this sends PLAYLIST_SAVED with the file name and returns early. A null playlist, a
   * null or empty file name, or an IOException all fall through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    Intent intent;
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, fileName);
          this.setStatus(PlaylistStatus.SAVED);
          intent = new Intent();
          intent.setAction("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
          this.sendBroadcast(intent);
          return;
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the new status is already in preferences before any broadcast
   * sent after this call, and receivers that call getStatus see it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name, plus the file name or playlist id only when one is given.
   * Load errors pass the file name; expand errors pass the source playlist id.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts here as well as in isLoading, so during an expand both isLoading and isSaving
   * are true.
   */
  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  public Radio27601_PlaylistManager() {
    super("Radio27601_PlaylistManager");
  }
  
  @Override public void onCreate() {
    super.onCreate();
  }
  
  /**
   * On shutdown, an unfinished loader is marked cancelled unless the status is SAVING, so a save
   * in progress is left to run. An unfinished expander is cancelled in every case.
   */
  @Override public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING && this.loader != null
        && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override protected void onHandleIntent(Intent intent) {
    String fileName;
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored first so that callers of isLoading see it while the file is being
        // read.
        this.setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
        // The default max age is 86400000 ms, which is one day (24 x 60 x 60 x 1000).
        long maxAge = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fileName, null);
        }
        else {
          Playlist playlist = this.loadPlaylist(fileName, maxAge);
          Intent broadcastIntent;
          // Cancel is checked after loading. Any of the service flag, the loader's cancelled
          // state, or the last expander's cancelled state makes this load report
          // CANCELLED_LOADING, even if a playlist was read.
          if (this.cancelled || ((this.loader != null && this.loader.isCancelled())
              || (this.expander != null && this.expander.isCancelled()))) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
              this.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // Reached on STALE, NOT_FOUND or ERROR_LOADING, or on a failed load that left LOADING;
            // the status extra tells receivers which case applied.
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS",
                this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expanding works from whatever playlist is current when this intent runs, so any load
        // queued earlier has already been applied.
        Playlist src = currentPlaylist;
        if (src != null) {
          Playlist dst = null;
          // The source id is kept for the error broadcasts, since no expanded playlist may exist
          // to take it from.
          String origOwner = src.id;
          // Missing resource id extras default to 0.
          final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveAsFileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
          boolean saveAfter = false;
          // Only an empty string disables saving. A null file name still reads the flag, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(saveAsFileName)) {
            saveAfter = intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // A CANCEL that arrived before this expand began stops it before any resources are read.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, src.id);
            return;
          }
          else {
            final Resources res = this.getResources();
            if (res != null) {
              // The new playlist keeps the source id and title, along with the four metadata
              // fields copied below, while its track data comes from the four string arrays.
              this.expander = new Playlist.PlaylistExpander(src.id, src.title);
              if (this.expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles =  res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                this.expander.description = src.description;
                this.expander.category = src.category;
                this.expander.author = src.author;
                this.expander.imageUrl = src.imageUrl;
                dst = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel from the main thread during the expand is detected here and takes precedence
          // over any result that was built.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, origOwner);
          }
          else if (dst != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            if (dst != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before the broadcast, so receivers
              // that call getCurrentPlaylist get it.
              currentPlaylist = dst;
              broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", dst.id);
              this.sendBroadcast(broadcastIntent);
            }
            if (saveAfter) {
              // Saving runs on the same worker thread right after the expanded broadcast, moving
              // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              this.savePlaylist(dst, saveAsFileName);
            }
          }
          else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, origOwner);
          }
        }
        else {
          // There is no current playlist to expand, so the error carries neither a file name nor
          // an id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.action.SAVE".equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds at this point; a null playlist leads to
        // ERROR_SAVING.
        this.savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancel is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
   * while the worker is still busy with earlier intents.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app216071.Radio27601.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true; // Checked by a load or expand that is still waiting to start.
        if (this.loader != null)
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED; // To cancel any current loading or saving.
        if (this.expander != null)
          expander.cancel(); // To cancel any current expanding.
        this.stopSelf();
      }
    }
    // The CANCEL intent is still passed to super here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
