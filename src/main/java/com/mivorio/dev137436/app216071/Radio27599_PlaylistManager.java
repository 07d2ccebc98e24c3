/*
 * IntentService that loads, expands and saves a playlist kept in the static currentPlaylist, and
 * reports each outcome by broadcast. Each request is an Intent handled one at a time on the worker
 * thread in onHandleIntent: LOAD reads a file and rejects it if it is too old, EXPAND rebuilds the
 * current playlist from string-array resources and can then save it, and SAVE writes the current
 * playlist. Every step records a PlaylistStatus through setStatus, which also persists it to
 * SharedPreferences so the static accessors can read it from any context. A CANCEL intent is acted
 * on in onStartCommand, which marks the running store and expander as cancelled.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27599_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all callers: replaced after a successful LOAD or EXPAND and written out by SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio27599_PlaylistManager() {
        super("Radio27599_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the store loaded without cancelling or failing and the file is
     * not older than maxAge. A cancelled or failed load returns null and sets no status here,
     * leaving LOADING for the caller's cancellation check to replace.
     */
    private Playlist loadPlaylist(String file, long maxAge) {

        long lastSaved;
        long playlistAge;
        Playlist playlist = null;

        store = new Playlist.PlaylistFile();

        if (store != null) {

            try {

                long now = System.currentTimeMillis();

                store.load(this, file);

                if (store.isCancelled() || store.hasFailed()) {

                    // cancelled or store error
                }
                else {

                    lastSaved = store.timestamp;
                    playlistAge = now - lastSaved;

                    // A maxAge of zero or less turns the age check off. A negative age, meaning a
                    // timestamp later than now, counts as stale. With the default 86400000 ms, a
                    // file saved 90000000 ms ago gives 90000000 > 86400000, so it is STALE and
                    // null is returned.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {

                        // Stale
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {

                // No playlist
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // Error loading playlist
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless a fresh playlist was loaded
        return playlist;
    }

    /**
     * Keeps the in-memory status for this service's broadcasts and commits the enum name under
     * "STATUS", so getStatus in another component sees the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws on a string that is not a
     * constant name, but setStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
            "com.mivorio.dev137436.app216071.Radio27599.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {

            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * A null playlist or a null or empty file name skips the save and falls through to
     * ERROR_SAVING and an error broadcast with no playlist id.
     */
    private void savePlaylist(Playlist playlist, String file) {

        if (playlist != null && file != null && !"".equals(file)) {

            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistFile(playlist);
            if (store == null) {
                return;
            } else {
                try {

                    store.save(this, file);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved
                    Intent playlistManagerIntent = new Intent();
                    playlistManagerIntent.setAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistManagerIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", file);
                    sendBroadcast(playlistManagerIntent);
                    return;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        // if we got here then there was an error saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String file, String playlistId) {

        Intent playlistManagerIntent = new Intent();
        playlistManagerIntent.setAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.ERROR");
        playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());

        if (file != null) {
            playlistManagerIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", file);
        }

        if (playlistId != null) {
            playlistManagerIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(playlistManagerIntent);
    }

    // Bunch of static status accessors
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving here, since an EXPAND request can end by saving.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // If SAVING we need to allow this to complete otherwise stop
        if (status != PlaylistStatus.SAVING && store != null) {

            if (store.isPending() || store.isRunning()) {

                store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent playlistManagerIntent) {

        if (playlistManagerIntent != null) {

            String action = playlistManagerIntent.getAction();

            // The checks below run in order: a missing file name gives ERROR_LOADING; then
            // cancellation from any source gives CANCELLED_LOADING; then a loaded playlist gives
            // PLAYLIST_LOADED; and anything else gives PLAYLIST_NOT_LOADED with the status that
            // loadPlaylist left.
            if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.LOAD".equals(action)) {

                final String file;
                final long maxAge;

                setStatus(PlaylistStatus.LOADING);

                file = playlistManagerIntent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 × 60 × 60 × 1000, when the caller gives no
                // maximum age.
                maxAge = playlistManagerIntent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (file == null || "".equals(file)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);

                } else {

                    Playlist playlist = loadPlaylist(file, maxAge);

                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);

                    } else if (null != playlist) {

                        if (null != playlist) {

                            // Broadcast this playlist's been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // calling getPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Broadcast that no playlist was loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // The id is captured up front so the cancel and error broadcasts below can
                    // still name the playlist.
                    String playlistId = playlist.id;

                    final int filesResId = playlistManagerIntent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = playlistManagerIntent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = playlistManagerIntent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = playlistManagerIntent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String file = playlistManagerIntent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                    // A null file name still passes the empty-string test, so saving depends only
                    // on the SAVE_AFTER_EXPANDING extra and savePlaylist then handles the bad
                    // name.
                    final boolean shouldSave = (!"".equals(file) && playlistManagerIntent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled == true) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        Resources res = this.getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry the playlist's settings over to the expanded playlist
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.subtitle = playlist.subtitle;
                                expander.imageUrl = playlist.imageUrl;

                                // The four arrays come from the resource ids in the intent.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the null test so that a cancelled expansion is reported as
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            // Broadcast this playlist's been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so listeners hear about the expansion
                        // even when the save that follows fails.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.SAVE".equals((action))) {

                setStatus(PlaylistStatus.SAVING);
                String file = playlistManagerIntent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds right now; with null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, file);
            }
            else if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, without waiting behind queued
        // requests, so a long load or expansion can be stopped while it runs. The intent is still
        // passed to super afterwards and later reaches onHandleIntent, which does nothing with it.
        if (intent != null && "com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
