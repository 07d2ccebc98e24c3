/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each stage is recorded in the volatile status field and
 * also written to SharedPreferences under "STATUS", so the static helpers can query progress
 * without a reference to the service. The loaded or expanded playlist lives in a static field
 * shared across the process, and every outcome is reported by a broadcast carrying filename,
 * status or playlist-id extras. EXPAND and SAVE work on whatever currentPlaylist holds, so they
 * rely on an earlier LOAD or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the
 * main thread, so it can reach the storage and expander while the worker thread is still using
 * them.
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

public class Radio27606_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance for as long as the process lives; LOAD and
	 * EXPAND replace it only on success, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts send its name so
	 * receivers can tell which stage failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio27606_PlaylistManager() {
		super("Radio27606_PlaylistManager");
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads cleanly and is young enough. For example, with the
	 * default one-day limit of 86400000 ms, a file written 90000000 ms before now is STALE and
	 * gives null. A maxAgeMillisecs of zero or less turns the age check off. A timestamp in the
	 * future, which gives a negative age, also counts as stale. A cancelled or failed load that
	 * throws nothing leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist result = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				storage.load(this, path);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Gives UNKNOWN when the preference file has no STATUS key; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio27606_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path skips straight to the failure tail. On success it
	 * returns early, so ERROR_SAVING and the error broadcast run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				
				final String SAVED_BROADCAST_ACTION = "com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_SAVED";

				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction(SAVED_BROADCAST_ACTION);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
				sendBroadcast(savedBroadcast);
				
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String path, String playlistId) {
		final String ERROR_BROADCAST_ACTION = "com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.ERROR";

		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ERROR_BROADCAST_ACTION);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			errorBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component that has a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished work, but leave a running save alone
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Unlike the storage, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, handling one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
				else {
					Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
					// CANCEL can arrive while loading is under way, so the service flag, the
					// storage state and the expander are all checked before reporting.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							final String LOADED_BROADCAST_ACTION = "com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_LOADED";

							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(LOADED_BROADCAST_ACTION);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before broadcasting, so receivers that
							// call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
							sendBroadcast(loadedBroadcast);
						}
						else {
							final String NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(NOT_LOADED_BROADCAST_ACTION);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds STALE, NOT_FOUND, ERROR_LOADING, or whatever
							// status loadPlaylist left unchanged.
							notLoadedBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
							notLoadedBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
							sendBroadcast(notLoadedBroadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				}
			}
			else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so the expansion works on one playlist even if the static field
				// changes meanwhile.
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String sourceId = source.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null path also passes this test and may request a save, which savePlaylist
					// then rejects as ERROR_SAVING.
					if (!"".equals(path)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist target = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								// The four string arrays come from the resource ids in the extras
								// and go to expand together.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = source.title;
								expander.author = source.author;
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								target = expander.expand(files,  titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes after expand, because onStartCommand may cancel the
					// expander while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (target != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (target != null) {
							final String EXPANDED_BROADCAST_ACTION = "com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(EXPANDED_BROADCAST_ACTION);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = target;
							expandedBroadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", target.id);
							sendBroadcast(expandedBroadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(target, path);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
			}
			else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current, whether it came from loading or from
				// expansion.
				final Playlist source = currentPlaylist;
				final String path = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				savePlaylist(source, path);
			}
			else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.CANCEL".equals(action)) {
				// Dealt with by onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. It is still passed to super, so it also reaches the empty CANCEL branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
