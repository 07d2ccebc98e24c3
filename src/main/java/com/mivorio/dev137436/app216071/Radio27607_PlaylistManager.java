/*
 * Runs as a background IntentService that loads, expands and saves a playlist one intent at a time
 * on its worker thread, keeping the resulting playlist in a static field shared with the rest of
 * the app. Each step records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences under "STATUS", so other components can poll it through the static isLoading,
 * isSaving and isExpanding helpers. Results go out as broadcasts (loaded, not loaded, expanded,
 * saved, error) that carry the filename or the playlist id. A CANCEL intent is seen first in
 * onStartCommand on the main thread, which flags the file operation or expander in flight so the
 * worker notices after its current step. EXPAND and SAVE work on the current playlist, so one must
 * be loaded or set first, otherwise they report an error.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27607_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each service instance, which stops once its queue is empty,
     * and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The last status passed to setStatus; broadcastError and the not-loaded broadcast report it,
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so any intent this instance
     * handles afterwards sees it.
     */
    private volatile boolean cancelled = false;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file loaded without cancellation or failure and is fresh
     * enough, otherwise null. For example, with the default 24 h limit (86,400,000 ms) a file
     * saved 30 h ago gives an elapsed time of 108,000,000 ms, which sets STALE and returns null. A
     * cancelled or failed load returns null and leaves the status at whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        
        playlistIo = new Playlist.PlaylistFile();
        if(playlistIo != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistIo.load(this, filename);
                
                if(!playlistIo.isCancelled() && !playlistIo.hasFailed())
                {
                    final long elapsedTimeSinceSave = currentTimeMillis - playlistIo.timestamp;
                    // A limit of zero or less turns off the age check. A negative elapsed time,
                    // meaning the saved timestamp lies in the future, counts as stale.
                    if(maxAgeMillis <= 0L || elapsedTimeSinceSave >= 0 && elapsedTimeSinceSave <= maxAgeMillis)
                    {
                        result = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                // This clause must come before the IOException clause, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Readable from any context without a running service. Returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences storage = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager", Context.MODE_PRIVATE);
        if(storage != null)
        {
            if(storage.contains("STATUS")) 
            {
                result = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null or empty filename, or an IOException, ends in ERROR_SAVING plus an error broadcast.
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and the return keeps it
     * from reaching the error lines.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        try
        {
            if(playlist != null && filename != null && !("".equals(filename)))
            {
                setStatus(PlaylistStatus.SAVING);
                playlistIo = new Playlist.PlaylistFile(playlist);
                
                if(playlistIo != null)
                {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                }
                else
                {
                    return;
                }
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field and then writes to SharedPreferences with commit(), which writes
     * synchronously, so anyone calling getStoredStatus after the following broadcast already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences storage = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager", MODE_PRIVATE);
        if(storage != null)
        {
            SharedPreferences.Editor settings = storage.edit();
            
            if(settings != null)
            {
                settings.putString("STATUS", status.name());
                settings.commit();
            }
        }
    }
    
    /**
     * Reads the status field, so callers call setStatus first. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    public Radio27607_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio27607_PlaylistManager");
    }
 
    // Called for each intent passed to startService().
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 h, or 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                
                if(filename != null && !("".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation may come from the flag or from either worker object, because
                    // onStartCommand may have fired while loadPlaylist was running.
                    if(!cancelled && (playlistIo == null || !playlistIo.isCancelled()) 
                            && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason for the failure: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the load failed without throwing.
                            broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                
                // A local snapshot, so a setCurrentPlaylist call during the expand cannot change
                // which playlist is read.
                final Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null)
                {
                    final int fileResourceId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResourceId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResourceId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int formatsResourceId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the save after expanding. A null filename with
                    // the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveWhenDone = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(oldPlaylist != null)
                        {
                            final Resources res = getResources();
                            if(res != null)
                            {
                                // The new playlist keeps the old id, title, author, info,
                                // annotation and image, and its contents come from four parallel
                                // string-array resources.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if(expander != null)
                                {
                                    expander.author = oldPlaylist.author;
                                    expander.info = oldPlaylist.info;
                                    expander.annotation = oldPlaylist.annotation;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    playlist = expander
                                        .expand(res.getStringArray(fileResourceId), res
                                            .getStringArray(titleResourceId), res
                                                .getStringArray(descrResourceId), res
                                                    .getStringArray(formatsResourceId))
                                        .build();
                                }
                            }
                        }
                    }
                    
                    // A cancel takes priority over any playlist the expander returned.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist != null ? oldPlaylist.id : null);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if(playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(broadcast);
                        }
                        
                        // The save follows the expanded broadcast, so the stored status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveWhenDone)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist != null ? oldPlaylist.id : null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.action.SAVE".equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME"));
            }
            else if("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.action.CANCEL".equals(action))
            {
                
            }
        }
    }

    /**
     * Runs on the main thread as soon as startService is called, before the intent is queued. This
     * lets CANCEL reach work already in progress, and stopSelf ends the service instead of waiting
     * for the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app216071.Radio27607.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(playlistIo != null)
                {
                    // Assigning the state directly makes the cancellation checks in loadPlaylist
                    // and onHandleIntent read CANCELLED.
                    playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A load that is pending or running is cancelled on shutdown, but while the status is
        // SAVING the file operation is left alone. A pending or running expander is always
        // cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
            {
                playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
}
