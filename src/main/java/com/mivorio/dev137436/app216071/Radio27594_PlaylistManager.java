/*
 * Background IntentService that loads, expands and saves the app's playlist, handling queued
 * intents one at a time on a worker thread and reporting each outcome by broadcast. The working
 * playlist lives in a static cache shared with the rest of the app. A LOAD replaces it from a file
 * if the file is fresh enough, an EXPAND rebuilds it from string-array resources named in the
 * intent, and a SAVE writes it out. Every state change goes through setStatus, which also persists
 * the status to shared preferences so other components can poll it through readStatus and the
 * is... helpers. A CANCEL intent is acted on in onStartCommand on the main thread, so it can reach
 * a loader or expander that is busy on the worker thread.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27594_PlaylistManager extends IntentService {
    public Radio27594_PlaylistManager() { super("Radio27594_PlaylistManager"); }

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile  loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean       cancelled;
    /**
     * In-memory copy of the last status given to setStatus; readStatus returns the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success,
     * and SAVE writes whatever it holds.
     */
    private static Playlist        cachedPlaylist;


    static Playlist getCachedPlaylist() { return cachedPlaylist; }

    /**
     * Returns the playlist in fileName only when the load finished without cancellation or failure
     * and within the age limit. Otherwise it returns null and records NOT_FOUND, ERROR_LOADING or
     * STALE. A cancelled or failed load returns null with no status change, so the caller's
     * LOADING stays.
     */
    private Playlist loadPlaylist(final String fileName, final long maxSecsStale) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // cache the current time before loading the file
                final long currentTime = System.currentTimeMillis();
                
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // how long ago did the file get saved to storage? If it's too old, then return no playlist
                    final long ageOfPlaylist = currentTime - loader.timestamp;
    
                    // A limit of zero or less turns the age check off. Otherwise the age must lie
                    // in 0..maxSecsStale: with the default 86,400,000, an age of 90,000,000 is
                    // STALE, and so is a negative age from a timestamp later than currentTime.
                    if ( (maxSecsStale <= 0) || ((ageOfPlaylist >= 0) && (ageOfPlaylist <= maxSecsStale)) ) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        
        return playlist;
    }

    /**
     * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED with the file name. A null
     * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
     * broadcast that carries the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        
        //  must have a playlist and file name, otherwise throw error
        if ( (playlist == null) || (fileName == null) || ("".equals(fileName)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null); return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                //  notify everybody that we saved the playlist
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null); }
        }
    }
    
    /**
     * Reads the status that setStatus persisted in the private preferences file, so any component
     * can check it without talking to the service. It returns UNKNOWN when no value is stored, and
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final String preferenceKey = "com.mivorio.dev137436.app216071.Radio27594.PlaylistManager";
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(preferenceKey, MODE_PRIVATE);
        if (preferences != null) {
            final String preferenceName = "STATUS";
            if (preferences.contains(preferenceName))
                status = PlaylistStatus.valueOf(preferences.getString(preferenceName, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Persists the name with commit, which writes synchronously, so the stored value is current
     * before any broadcast that follows the call.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        final String preferenceKey = "com.mivorio.dev137436.app216071.Radio27594.PlaylistManager";
        final SharedPreferences preferences = getSharedPreferences(preferenceKey, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends an ERROR broadcast with the current status name, adding the file name and playlist id
     * only when they are non-null. Callers set the status first so receivers can tell which step
     * failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        
        intent.setAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)   { intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME",    filename); }
        if (playlistId != null) { intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(intent);
    }

    
    /**
     * This helper and the two below poll only the persisted status, so their answer reflects the
     * last setStatus call, whichever instance made it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code seed the cache that EXPAND and SAVE read from.
     */
    static void setCachedPlaylist(final Playlist playlist) { cachedPlaylist = playlist; }

    
    @Override
    public void onCreate() { super.onCreate(); }
    
    /**
     * The loader is cancelled by setting its state field to CANCELLED directly, while the expander
     * is cancelled through its cancel method.
     */
    @Override
    public void onDestroy() {
        // do not cancel the loader while a save is in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending())||(loader.isRunning())))
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        // cancel the expander if it is still busy
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread for each queued intent and dispatches on the action
     * string. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final android.content.Intent intent) {

        if (intent != null) { final String action = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                // The value must be sent as a long; an extra of another type under this key is not
                // read as a long, and the default applies.
                final long maxSecsStale = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hrs by default
                
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxSecsStale);
                    
                    // Cancellation wins over any result, so even a successfully loaded playlist is
                    // discarded and the status becomes CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH from loadPlaylist, and the cache is replaced
                            // before PLAYLIST_LOADED goes out, so receivers can read it through
                            // getCachedPlaylist.
                            cachedPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation means NOT_FOUND, STALE,
                        // ERROR_LOADING, or a failed load still marked LOADING; the broadcast
                        // carries that status name.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.EXPAND".equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the cached playlist, so a LOAD or setCachedPlaylist must come
                // first; with no cache it ends in ERROR_EXPANDING with no ids.
                Playlist userPlaylist = cachedPlaylist;
                
                if (userPlaylist != null) {
                    final String oldPlaylistId                       = userPlaylist.id;
                    
                    Playlist resultPlaylist = null;
                    
                    // Four string-array resource ids, each defaulting to 0, whose arrays are read
                    // and handed to the expander.
                    final int    playlistFilesResId                  = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID",                 0);
                    final int    playlistTitlesResId                 = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID",                0);
                    final int    playlistDescriptionsResId           = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",          0);
                    final int    playlistTrackTypesResId             = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID",           0);
                    final String playlistFileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                    
                    // saving after expanding is only requested when a file name is given
                    final boolean savePlaylistAfterExpanding = !"".equals(playlistFileName)
                        && intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A cancel flagged before expansion starts returns early and reports the
                    // cached playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, userPlaylist.id);
                        return;
                    } else if (userPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) { expander = new Playlist.PlaylistExpander(userPlaylist.id, userPlaylist.title);
                            if (expander != null) { String[] userPlaylistFiles, userPlaylistTitles, userPlaylistDescriptions, userPlaylistTrackTypes;
                                userPlaylistFiles        = r.getStringArray(playlistFilesResId);
                                userPlaylistTitles       = r.getStringArray(playlistTitlesResId);
                                userPlaylistDescriptions = r.getStringArray(playlistDescriptionsResId);
                                userPlaylistTrackTypes   = r.getStringArray(playlistTrackTypesResId);
                                // The start index, repeat mode, playback order and auto-play
                                // setting are copied from the cached playlist, so the expanded one
                                // keeps them.
                                expander.startIndex = userPlaylist.startIndex;
                                expander.repeatMode = userPlaylist.repeatMode;
                                expander.playbackOrder = userPlaylist.playbackOrder;
                                expander.autoPlay = userPlaylist.autoPlay;
                                // expand runs synchronously on this worker thread; a CANCEL
                                // handled in onStartCommand meanwhile can mark the expander
                                // cancelled.
                                resultPlaylist = expander.expand(userPlaylistFiles, userPlaylistTitles, userPlaylistDescriptions, userPlaylistTrackTypes).build();
                            }
                        }
                    }
                    
                    // The expander's cancel state is checked first, so a cancelled run is reported
                    // even if it returned a playlist. Errors carry the old id because a new
                    // playlist may not exist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before PLAYLIST_EXPANDED is sent with the new
                            // playlist's id.
                            cachedPlaylist = resultPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                            
                        // The save runs after the broadcast and moves the status from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) savePlaylist(resultPlaylist, playlistFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is cached now; savePlaylist handles a null cache or file
                // name by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread for each start intent, so CANCEL reaches a busy loader or expander
     * at once instead of waiting behind it in the queue. The intent still goes to super, which
     * queues it, and onHandleIntent then treats it as a no-op.
     */
    @Override
    public int  onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) { final String action = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.CANCEL".equals(action)) { cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistFile.FileState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf(); // cancel & close the service
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
