/*
 * Runs an Android service that keeps an audio download cache in memory and coordinates the
 * separate services that save it, load it and download its files. Commands come in two ways: as
 * start intents through onStartCommand, or as direct calls through the bound CacheStore interface.
 * Each piece of work is handed to another service started with an intent. Results return as
 * broadcasts to three inner receivers, which update the shared cache map and the saving/loading
 * fields, then re-announce the outcome under this service's own AudioCache actions. Switching
 * cache files is ordered: the current file is saved first, and the pending file is loaded only
 * after the saver reports back.
 */
package com.mivorio.dev137436.app216071;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most CacheStore methods are forwarded to the current cache map and return empty defaults once
 * the map has been nulled in onDestroy; registerListener instead stores a single external
 * listener.
 */
public class AudioCacheService extends Service implements CacheStore
{
  /**
   * Name of the file the current map was loaded from; it stays empty until a LOADED broadcast
   * arrives, and while empty, switchCache loads directly and onDestroy saves nothing.
   */
  private String cacheFile = "";
  private boolean saving;
  /**
   * Holds the file name of the save in flight, and "" when none is running; it is matched against
   * the FILENAME extra of saver broadcasts so that results for other files are ignored.
   */
  private String savingFile;
  private boolean loading;
  /**
   * Holds the file name of the load in flight, and "" when none is running; loader broadcasts for
   * any other name are ignored.
   */
  private String loadingFile;
  // Cache file to load once the current one has been saved.
  private String pendingFile = "";
  /**
   * Starts as a fresh map, is replaced by the map parcelled in a LOADED broadcast, and is set to
   * null in onDestroy.
   */
  private CacheStore cache = new AudioCacheMap();
  /**
   * Only one external listener is kept; each registerListener call replaces the previous one, and
   * null removes it.
   */
  private CacheCallback listener;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private final Handler handler = new Handler();

  public AudioCacheService()
  {
  }

  /**
   * Mirrors download progress from FileDownloader into the cache and re-broadcasts it under
   * AudioCache actions; URIs not already present in the cache are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          // Only items the cache already knows are updated, so a download started by another
          // component does not create entries here.
          if (cache.contains(fromUri))
          {
            String toPath = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.TO_PATH");
            cache.setType(fromUri, CacheItem.CacheState.DOWNLOADING);
            sendDownloadingBroadcast(fromUri, toPath);
          }
        }
      }

      if ("com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (cache.contains(fromUri))
          {
            String toPath = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.TO_PATH");
            // The boolean flag is set before the state so that a listener fired by setType already
            // sees the item marked as downloaded.
            cache.setBoolean(fromUri, true);
            cache.setType(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
            sendDownloadedBroadcast(fromUri, toPath, autoplay);
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (cache.contains(fromUri))
          {
            cache.setType(fromUri, CacheItem.CacheState.CANCELLED);
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (cache.contains(fromUri))
          {
            cache.setType(fromUri, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
            // An empty or missing message falls back to the no-argument overload, which sends an
            // ERROR with an empty FILE extra.
            if (errorMessage != null && errorMessage.length() > 0)
            {
              sendErrorBroadcast(errorMessage);
            }
            else
            {
              sendErrorBroadcast();
            }
          }
        }
      }
    }
  }

  /**
   * Ends a save in flight and then starts any load that switchCache queued. Example: with
   * cacheFile "a.dat", switchCache("b.dat") saves "a.dat"; SAVED for "a.dat" then calls
   * loadCache("b.dat").
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FILENAME");
        if (fileName != null)
        {
          // A result for a file other than savingFile belongs to a different request, so no state
          // changes for it.
          if (fileName.equals(savingFile))
          {
            sendSavedBroadcast(fileName);
            saving = false;
            savingFile = "";
            // The pending load runs after a save that was cancelled or that failed as well, so a
            // switch is never left waiting on the save's outcome.
            if (pendingFile != null && pendingFile.length() > 0)
            {
              loadCache(pendingFile);
              pendingFile = "";
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FILENAME");
        if (fileName != null)
        {
          if (fileName.equals(savingFile))
          {
            sendCancelledBroadcast(fileName);
            saving = false;
            savingFile = "";
            if (pendingFile != null && pendingFile.length() > 0)
            {
              loadCache(pendingFile);
              pendingFile = "";
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FILENAME");
        if (fileName != null)
        {
          if (fileName.equals(savingFile))
          {
            sendErrorBroadcast();
            saving = false;
            savingFile = "";
            if (pendingFile != null && pendingFile.length() > 0)
            {
              loadCache(pendingFile);
              pendingFile = "";
            }
          }
        }
      }
    }
  }

  /**
   * Installs a loaded map as the current cache, or clears the loading state when the load was
   * cancelled or failed.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FILENAME");
        if (fileName != null)
        {
          if (fileName.equals(loadingFile))
          {
            cacheFile = fileName;
            // The whole map object is replaced, so the listener registered on the old map no
            // longer receives its changes.
            cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app216071.extra.AUDIO_CACHE");
            if (fileName.equals(pendingFile))
            {
              pendingFile = "";
            }
            // Re-registers the forwarding listener on the new map; without this, state changes
            // would stop producing STATUS_CHANGE broadcasts and would not reach the external
            // listener.
            cache.registerListener(new CacheCallback()
            {
              @Override
              public void onResult(String id, CacheItem.CacheState result)
              {
                sendStatusBroadcast(id, result);
                if (listener != null)
                {
                  listener.onResult(id, result);
                }
              }
            });
            sendResultBroadcast(fileName);
            loading = false;
            loadingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FILENAME");
        if (fileName != null)
        {
          if (fileName.equals(loadingFile))
          {
            sendCancelledBroadcast(fileName);
            loading = false;
            loadingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FILENAME");
        if (fileName != null)
        {
          if (fileName.equals(loadingFile))
          {
            sendErrorBroadcast();
            loading = false;
            loadingFile = "";
          }
        }
      }
    }
  }

  @Override
  public void onCreate()
  {
    // AudioCacheMap.EMPTY is checked by identity, so only that shared instance is swapped for a
    // fresh, modifiable map.
    if (cache == null || cache == AudioCacheMap.EMPTY)
    {
      cache = new AudioCacheMap();
    }

    // Every item state change in the map becomes a STATUS_CHANGE broadcast and is also passed to
    // the external listener, if one is set.
    cache.registerListener(new CacheCallback()
    {
      @Override
      public void onResult(String id, CacheItem.CacheState result)
      {
        sendStatusBroadcast(id, result);
        if (listener != null)
        {
          listener.onResult(id, result);
        }
      }
    });


    // Each receiver is registered only while its field is null, and onDestroy unregisters it and
    // resets the field, so a receiver is never registered twice.
    if (downloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.ERROR");
      // Sent broadcasts add CATEGORY_DEFAULT as well, and an intent must carry every category in
      // the filter to match.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        registerAppReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app216071.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, intentFilter);
        saving = false;
        savingFile = "";
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app216071.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, intentFilter);
        loading = false;
        loadingFile = "";
      }
    }

  }

  /**
   * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it accepts only
   * broadcasts sent from within this app; earlier releases use the overload without flags.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
  {
    if (Build.VERSION.SDK_INT >= 33)
    {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      registerReceiver(receiver, intentFilter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The action must be non-null, because equals is called on it. The START and SET_ITEM branches
    // do nothing here.
    final String action = intent.getAction();
    if (action.equals(AudioCacheService.actionStart))
    {
    }
    else if (action.equals(AudioCacheService.actionSaveCache))
    {
      String fileName = intent.getStringExtra(extraFileName);
      if (fileName == null || fileName.length() == 0)
      {
        // A missing or empty FILENAME extra selects the default cache file name, and the LOAD
        // branch below uses the same fallback.
        fileName = "com.mivorio.dev137436.app216071_cache.dat";
      }
      saveCache(fileName);
    }
    else if (action.equals(AudioCacheService.actionLoadCache))
    {
      String fileName = intent.getStringExtra(extraFileName);
      if (fileName == null || fileName.length() == 0)
      {
        fileName = "com.mivorio.dev137436.app216071_cache.dat";
      }
      loadCache(fileName);
    }
    else if (action.equals(AudioCacheService.actionSetItem))
    {
    }
    else if (action.equals(AudioCacheService.actionDownload))
    {
      String fromUri = intent.getStringExtra(extraFromUri);
      boolean force = intent.getBooleanExtra(extraForce, false);
      boolean autoplay = intent.getBooleanExtra(extraAutoplay, false);
      download(fromUri, force, autoplay);
    }
    else if (action.equals(AudioCacheService.actionDelete))
    {
      String fromUri = intent.getStringExtra(extraFromUri);
      deleteItem(fromUri);
    }
    // START_NOT_STICKY tells the system not to recreate the service after a kill unless start
    // intents are still pending.
    return START_NOT_STICKY;
  }

  /**
   * Saving is handed to the AudioCacheSaver service, which receives the parcelled map and the
   * target name. A repeat request for the file already being saved is dropped; once the receiver
   * clears savingFile, the same name can be saved again.
   */
  private void saveCache(String fileName)
  {
    if (fileName != null && fileName.length() > 0 && cache != null)
    {
      if (!fileName.equals(savingFile))
      {
        Intent saveCacheIntent =
            new Intent(this, AudioCacheSaver.class);

        // The cast requires the current map to be an AudioCacheMap, which is the only type this
        // class assigns to cache.
        saveCacheIntent.putExtra(
            AudioCacheService.extraAudioCache,
            (AudioCacheMap)cache);

        saveCacheIntent.putExtra(
            AudioCacheService.extraFileName,
            fileName);

        saving = true;
        savingFile = fileName;
        startService(saveCacheIntent);
      }
    }
  }

  /**
   * Starts AudioCacheLoader for the file unless that same file is already loading. It is refused
   * when cache is null, so no load begins after onDestroy.
   */
  final void loadCache(String fileName)
  {
    if (fileName != null && fileName.length() > 0 && cache != null)
    {
      if (!fileName.equals(loadingFile))
      {
        Intent loadCacheIntent =
            new Intent(this, AudioCacheLoader.class);

        loadCacheIntent.putExtra(
            AudioCacheService.extraFileName,
            fileName);

        loading = true;
        loadingFile = fileName;
        startService(loadCacheIntent);
        // A load started directly for the queued file satisfies the queue, so pendingFile is
        // cleared to keep the saver receiver from loading it a second time.
        if (fileName.equals(pendingFile))
        {
          pendingFile = "";
        }
      }
    }
  }

  final void sendStatusBroadcast(String id, CacheItem.CacheState result)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastStatus);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum name, so receivers convert it with CacheState.valueOf or
    // compare it as a string.
    broadcast.putExtra(extraStatus, result.name());
    broadcast.putExtra(extraFile, id);
    sendBroadcast(broadcast);
  }

  final void sendResultBroadcast(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastLoaded);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFileName, fileName);
    sendBroadcast(broadcast);
  }

  final void sendSavedBroadcast(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastSaved);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFileName, fileName);
    sendBroadcast(broadcast);
  }

  final void sendCancelledBroadcast(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastCancelled);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFileName, fileName);
    sendBroadcast(broadcast);
  }

  final void sendErrorBroadcast(String file)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastError);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFile, file);
    sendBroadcast(broadcast);
  }

  final void sendErrorBroadcast(String errorMessage, String file)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastError);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraErrorMessage, errorMessage);
    broadcast.putExtra(extraFile, file);
    sendBroadcast(broadcast);
  }

  /**
   * Sends FILE as an empty string rather than leaving it out, so receivers can read the extra
   * without a null check.
   */
  final void sendErrorBroadcast()
  {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.broadcastError);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFile, "");
    sendBroadcast(broadcast);
  }

  private void sendDownloadingBroadcast(String fromUri, String toPath)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADING");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFromUri, fromUri);
    broadcast.putExtra(extraToPath, toPath);
    sendBroadcast(broadcast);
  }

  private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoplay)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFromUri, fromUri);
    broadcast.putExtra(extraToPath, toPath);
    broadcast.putExtra(extraAutoplay, autoplay);
    sendBroadcast(broadcast);
  }

  /**
   * The receivers are unregistered before the final save, so that save's SAVED result is not
   * handled by this instance.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if (loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }

    // When no cache file was ever loaded, cacheFile is empty and saveCache returns without doing
    // anything.
    saveCache(cacheFile);

    if (cache != null)
    {
      // Detaching the listener first means any later map changes produce no broadcasts; after
      // cache becomes null, every delegating method returns its default.
      cache.registerListener(null);
    }
    cache = null;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<CacheStore>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind, instead of onBind, when a client binds again.
    return true;
  }

  @Override
  public final CacheItem getItem(String key)
  {
    if (cache != null)
    {
      return cache.getItem(key);
    }
    else
    {
      return CacheItem.empty();
    }
  }

  @Override
  public final String getCurrentKey()
  {
    if (cache != null)
    {
      return cache.getCurrentKey();
    }
    else
    {
      return "";
    }
  }

  @Override
  public final void registerListener(CacheCallback listener)
  {
    this.listener = listener;
  }

  @Override
  public final void setInt(String key, int value)
  {
    if (cache != null)
    {
      cache.setInt(key, value);
    }
  }

  @Override
  public final void setIntWithType(String key, int value, CacheItem.CacheState type)
  {
    if (cache != null)
    {
      cache.setIntWithType(key, value, type);
    }
  }

  @Override
  public final void setType(String key, CacheItem.CacheState type)
  {
    if (cache != null)
    {
      cache.setType(key, type);
    }
  }

  @Override
  public final void setString(String key, String value)
  {
    if (cache != null)
    {
      cache.setString(key, value);
    }
  }

  @Override
  public final void setBoolean(String key, boolean value)
  {
    if (cache != null)
    {
      cache.setBoolean(key, value);
    }
  }

  @Override
  public final boolean contains(String key)
  {
    if (cache != null)
    {
      return cache.contains(key);
    }
    else
    {
      return false;
    }
  }

  @Override
  public final boolean isExpired(String key)
  {
    if (cache != null)
    {
      return cache.isExpired(key);
    }
    else
    {
      return false;
    }
  }

  @Override
  public final CacheItem.CacheState getType(String key)
  {
    if (cache != null)
    {
      return cache.getType(key);
    }
    else
    {
      return CacheItem.CacheState.NONE;
    }
  }

  @Override
  public final String getString(String key)
  {
    if (cache != null)
    {
      return cache.getString(key);
    }
    else
    {
      return "";
    }
  }

  @Override
  public final String getFilePath(String key)
  {

    if (cache != null)
    {
      return cache.getFilePath(key);
    }
    else
    {
      return "";
    }
  }

  @Override
  public final String getDownloadPath(String key)
  {
    if (cache != null)
    {
      return cache.getDownloadPath(key);
    }
    else
    {
      return "";
    }
  }

  /**
   * Changes the active cache file. With nothing loaded, the file is loaded directly; with a
   * different file loaded, it is queued and the current file is saved first; asking for the file
   * already loaded clears any queued switch. The fileName argument must not be null.
   */
  public final void switchCache(String fileName)
  {
    if (fileName.length() > 0)
    {
      if (cacheFile == null || cacheFile.length() == 0)
      {
        loadCache(fileName);
      }
      else if (!fileName.equals(cacheFile))
      {
        // Save the current cache first; the saver receiver then loads the pending file.
        pendingFile = fileName;
        saveCache(cacheFile);
      }
      else
      {
        pendingFile = "";
      }
    }
  }

  /**
   * Returns true when a download is started or the item is reported as already cached. It returns
   * false when the cache is null, the URI is null or empty, or storage is unavailable.
   */
  public final boolean download(String fromUri, boolean force, boolean autoplay)
  {
    if (cache != null)
    {
      if (fromUri != null && fromUri.length() > 0)
      {
        // The download runs when forced, when isExpired reports false, or when the file named by
        // the item's stored string is missing. The already-cached branch is reached only when none
        // of these hold.
        if (force || !cache.isExpired(fromUri) || !new File(cache.getString(fromUri)).exists())
        {
          if (CachePolicy.isStorageAvailable())
          {
            // The item is marked QUEUED before the downloader starts, so the state listener
            // announces the queueing first; the DOWNLOADING state arrives later by broadcast.
            cache.setType(fromUri, CacheItem.CacheState.QUEUED);
            // mkdirs creates the directory named by getCurrentKey() and any missing parents, and
            // it does nothing when they already exist.
            new File(cache.getCurrentKey()).mkdirs();
            // The target path is the item's download path and is stored as the item's string.
            // Later expiry checks and deleteItem read the file location from that string.
            String toPath = cache.getDownloadPath(fromUri);
            cache.setString(fromUri, toPath);
            Intent downloaderIntent;
            downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(extraFromUri, fromUri);
            downloaderIntent.putExtra(extraToPath, cache.getString(fromUri));
            downloaderIntent.putExtra("com.mivorio.dev137436.app216071.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra(extraAutoplay, autoplay);
            // The downloader always receives the OVERWRITE extra as false, whatever force value
            // this method was given.
            downloaderIntent.putExtra(extraForce, false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.mivorio.dev137436.app216071.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloaderIntent);
            return true;
          }
        }
        else
        {
          // The existing file is reused: the item is set to READY and ALREADY_IN_CACHE carries its
          // stored path and the autoplay flag back to the caller.
          cache.setType(fromUri, CacheItem.CacheState.READY);
          String toPath = cache.getString(fromUri);
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(extraFromUri, fromUri);
          broadcast.putExtra(extraToPath, toPath);
          broadcast.putExtra(extraAutoplay, autoplay);
          sendBroadcast(broadcast);
          return true;
        }
      }
    }
    return false;
  }


  /**
   * A cancel request is sent to FileDownloader only while the item's state is DOWNLOADING, so a
   * QUEUED item is not cancelled through this method.
   */
  public final void cancelDownload(String fromUri)
  {
    if (cache != null)
    {
      if (fromUri != null && fromUri.length() > 0)
      {
        CacheItem.CacheState currentStatus = cache.getType(fromUri);
        if (currentStatus != CacheItem.CacheState.QUEUED && currentStatus == CacheItem.CacheState.DOWNLOADING)
        {
          Intent downloaderIntent = new Intent("com.mivorio.dev137436.app216071.FileDownloader.action.CANCEL",
                  null, getApplicationContext(),
                  FileDownloader.class);

          downloaderIntent.putExtra(extraFromUri, fromUri);
          startService(downloaderIntent);

        }
      }
    }
  }

  private void sendDeletedBroadcast(String fromUri, String toPath)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(broadcastDeleted);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(extraFromUri, fromUri);
    broadcast.putExtra(extraToPath, toPath);
    this.sendBroadcast(broadcast);
  }

  /**
   * Deletes an item's file only when isExpired reports true and storage is available. It returns
   * true in that case even when the path is empty, and also while the delete is still running
   * asynchronously.
   */
  public final boolean deleteItem(final String fromUri)
  {
    if (cache != null)
    {
      if (fromUri != null && fromUri.length() > 0)
      {
        if (CachePolicy.isStorageAvailable())
        {
          if (cache.isExpired(fromUri))
          {
            final String path = cache.getString(fromUri);
            if (path != null && path.length() > 0)
            {
              final File file = new File(path);
              if (file.exists())
              {
                // The callback goes through this service's setBoolean and setType, which do
                // nothing if cache has been nulled by onDestroy before the task finishes.
                DeleteTask deleteTask = new DeleteTask(new DeleteTask.ResultCallback()
                {
                  @Override
                  public void onComplete(boolean result)
                  {
                    if (result)
                    {
                      setBoolean(fromUri, false);
                      setType(fromUri, CacheItem.CacheState.READY);
                      sendDeletedBroadcast(fromUri, path);
                    }
                    else
                    {
                      // This resolves to Context.getString with a format argument, not
                      // CacheStore.getString, because the argument types differ; the path fills
                      // the message's placeholder.
                      sendErrorBroadcast(getString(R.string.unable_to_delete_file, path), fromUri);
                    }
                  }
                });
                deleteTask.execute(path);
              }
              else
              {
                // When the file is already gone, the item is reset just as after a successful
                // delete, but no DELETED broadcast is sent.
                cache.setBoolean(fromUri, false);
                cache.setType(fromUri, CacheItem.CacheState.READY);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Actions accepted by onStartCommand as start intents.
   */
  public static final String actionStart = "com.mivorio.dev137436.app216071.AudioCache.action.START";
  public static final String actionSaveCache = "com.mivorio.dev137436.app216071.AudioCache.action.SAVE_CACHE";
  public static final String actionLoadCache = "com.mivorio.dev137436.app216071.AudioCache.action.LOAD_CACHE";
  public static final String actionDownload = "com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD";
  public static final String actionSetItem = "com.mivorio.dev137436.app216071.AudioCache.action.SET_ITEM";
  public static final String actionDelete = "com.mivorio.dev137436.app216071.AudioCache.action.DELETE";

  /**
   * Actions of the broadcasts this service sends to report state changes and results.
   */
  public static final String broadcastStatus = "com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE";
  public static final String broadcastLoaded = "com.mivorio.dev137436.app216071.AudioCache.broadcast.LOADED";
  public static final String broadcastSaved = "com.mivorio.dev137436.app216071.AudioCache.broadcast.SAVED";
  public static final String broadcastCancelled = "com.mivorio.dev137436.app216071.AudioCache.broadcast.CANCELLED";
  public static final String broadcastError = "com.mivorio.dev137436.app216071.AudioCache.broadcast.ERROR";
  public static final String broadcastDeleted = "com.mivorio.dev137436.app216071.AudioCache.broadcast.DELETED";

  /**
   * Extra keys shared with the saver, loader and downloader services and with broadcast receivers;
   * FILENAME, FROM_URI, TO_PATH, AUTOPLAY and ERROR_MESSAGE match the keys that the inner
   * receivers read.
   */
  public static final String extraFileName = "com.mivorio.dev137436.app216071.extra.FILENAME";
  public static final String extraAudioCache = "com.mivorio.dev137436.app216071.extra.AUDIO_CACHE";
  public static final String extraFromUri = "com.mivorio.dev137436.app216071.extra.FROM_URI";
  public static final String extraToPath = "com.mivorio.dev137436.app216071.extra.TO_PATH";
  public static final String extraForce = "com.mivorio.dev137436.app216071.extra.OVERWRITE";
  public static final String extraAutoplay = "com.mivorio.dev137436.app216071.extra.AUTOPLAY";
  public static final String extraStatus = "com.mivorio.dev137436.app216071.extra.STATUS";
  public static final String extraFile = "com.mivorio.dev137436.app216071.extra.FILE";
  public static final String extraErrorMessage = "com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE";


}
