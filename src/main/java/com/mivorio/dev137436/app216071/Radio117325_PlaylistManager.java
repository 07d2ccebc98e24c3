/*
 * Loads, expands and saves playlists one intent at a time on an IntentService worker thread. It
 * shares a static current playlist and reports each outcome as a broadcast. LOAD reads a file and
 * keeps it only if its timestamp is within an age limit. EXPAND builds a new playlist from the
 * current one plus four string-array resources, and may then save it. SAVE writes the current
 * playlist. Each status is stored in private shared preferences, where the static getStatus
 * helpers read it. CANCEL is handled in onStartCommand on the main thread and marks the running
 * loader and expander cancelled.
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

/**
 * This provides background processing for loading and saving playlists
 */
public class Radio117325_PlaylistManager extends IntentService
{
    /**
     * Set only by a CANCEL action and not cleared afterwards, so it stays true for the rest of
     * this service instance. It is volatile because it is written on the main thread and read on
     * the worker.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded reply read it to
     * report why the work stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across the process through the static accessors. LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so CANCEL or onDestroy, running on the main thread, can reach the loader or
     * expander while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    public Radio117325_PlaylistManager()
    {
        super("Radio117325_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns null unless the file loads without being cancelled or failing and is fresh enough.
     * Along the way it sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. A cancelled or failed load
     * leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String playlistFile, long ageLimit)
    {
        Playlist result = null;
        
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading does not add to the
                // file's age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, playlistFile);    // can throw FileNotFoundException / IOException
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long fileAgeMillis = nowMillis - playlistLoader.timestamp;
                    // An ageLimit of zero or less turns the check off, and a timestamp in the
                    // future counts as stale. For example, with a limit of 86400000 ms a file
                    // saved 25 hours ago is 90000000 ms old and is rejected.
                    if (ageLimit > 0 && (fileAgeMillis < 0 || fileAgeMillis > ageLimit))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
     * null or empty name, or an IOException ends in ERROR_SAVING and an error broadcast. The
     * return after a successful save is what keeps the error path from also running.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // create a playlist file to save the playlist
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
                    
                    sendBroadcast(intent);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows.
     * A receiver calling getStatus therefore sees it.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String playlistFile, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null)
        {
            intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Reads the stored status rather than the field, so it can be called from any context in the
     * app. It returns UNKNOWN when nothing has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * CANCEL is acted on here, before queuing, because onHandleIntent runs one intent at a time
     * and would reach it only after the current job. The intent is still passed to super, and
     * onHandleIntent ignores its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy()
	{
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null)
        {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
            {
                playlistBuilder.cancel();
            }
        }
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                final long ageLimit = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                
                if (fileName != null && !"".equals(fileName))
                {
                    // load the playlist
                    playlist = loadPlaylist(fileName, ageLimit);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // Cancellation is checked before the result is used. A playlist that finished
                // loading just as CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    // cancelled while loading/expanding
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } 
                else if (playlist != null)
                {
                    // just loaded a playlist from a file, copy the result to current playlist
                    if (playlist != null)
                    {
                        Intent replyIntent = new Intent();
                        
                        replyIntent.setAction("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only after a successful load that was
                        // not cancelled.
                        currentPlaylist = playlist;
                        replyIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);

                        sendBroadcast(replyIntent);
                    }
                }
                else
                {
                    // not loaded
                    Intent replyIntent = new Intent();
                    
                    replyIntent.setAction("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    replyIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
                    replyIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);

                    sendBroadcast(replyIntent);

                    return;
                }
            }
            else if ("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A snapshot of the shared playlist. Its fields seed the expander, and its id
                // labels error reports even if the shared value changes meanwhile.
                Playlist input = currentPlaylist;
                if (input != null)
                {
                    Playlist playlist = null;
                    
                    final String playlistId = input.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a file name other than the empty string. A
                    // null name passes this check and is then rejected inside savePlaylist as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Only the service-wide flag can be set at this point, because no expander
                    // exists yet.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                        return;
                    } 
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            playlistBuilder = new Playlist.PlaylistExpander(input.id, input.title);
                            if (playlistBuilder != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = playlistBuilder;
                                // The new playlist takes the input's source, target directory,
                                // folder and expand mode, along with the id and title passed to
                                // the constructor.
                                builder.sourceName = input.sourceName;
                                builder.targetDirectory = input.targetDirectory;
                                builder.folder = input.folder;
                                builder.expandMode = input.expandMode;
                                playlist = builder
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    
                    // A cancelled expansion is reported as cancelled even if build returned a
                    // playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // expanded, publish it as the current playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent replyIntent = new Intent();

                            replyIntent.setAction("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            replyIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(replyIntent);
                        }
                        // The save runs on the same worker thread right after the EXPANDED
                        // broadcast. It moves the status on to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, saveFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            }
            else if ("com.mivorio.dev137436.app216071.Radio117325.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here and again inside savePlaylist. A null current playlist or a
                // missing file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME"));
            }
        }
    }
}
