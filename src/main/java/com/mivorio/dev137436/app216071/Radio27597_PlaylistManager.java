/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE, CANCEL) one at a time on the IntentService worker thread
 * and reports each result as a broadcast. Progress is kept in two places: the volatile status
 * field, and a SharedPreferences entry that the static readStatus helpers let other components
 * query without binding. A successful load or expansion replaces the static currentPlaylist, which
 * SAVE and EXPAND then read, so a LOAD normally comes before either of them. CANCEL is caught in
 * onStartCommand on the main thread while a job may still be running, and it marks the shared
 * loader and expander as cancelled.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27597_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the most recent load or save so the cancel paths can reach it; each
	 * load or save replaces it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class; LOAD checks it after loading
	 * and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Shared by every instance; only a successful LOAD or EXPAND assigns it inside this class.
	 */
	private static Playlist currentPlaylist; 
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		 currentPlaylist = playlist;
	}
	
	/**
	 * Reads the preferences file and key that setStatus writes, and returns UNKNOWN when no status
	 * was ever stored; a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;		
	}
	
	/**
	 * Each of these three helpers reads the persisted status once per call, so the answer reflects
	 * the last commit made by setStatus.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus pb = readStatus(ctx);
		return pb == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pb = readStatus(ctx);
		return pb == PlaylistStatus.LOADING || pb == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pb = readStatus(ctx);
		return pb == PlaylistStatus.SAVING || pb == PlaylistStatus.EXPANDING;
	}
	
	public Radio27597_PlaylistManager() {
		super("Radio27597_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a pending load, but never interrupt a save in progress.
		if((status != PlaylistStatus.SAVING)) {
			if((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Received an intent so if it is to cancel then cancel
		if((intent != null) && ("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelRequested = true;

			if(loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}

			if(expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Attempts to load a playlist from the given file. If the file is older than maxAgeMillisecs then a status of STALE is set.
	 * @param path The playlist file to load.
	 * @param maxAgeMillisecs The maximum allowable age for a playlist file in milliseconds, or 0 or less for no limit. If older than this then status is set to STALE and no playlist is returned.
	 * @return The loaded playlist, or null if it cannot be loaded or if maxAgeMillisecs is exceeded.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				// A cancelled or failed load sets no status here and returns null, so the LOAD
				// caller still sees LOADING.
				if(!loader.isCancelled()) {
					if(!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// With the default one-day limit (86,400,000 ms), a file stamped 2 h ago
						// has age 7,200,000 and is FRESH; a timestamp in the future gives a
						// negative age and is STALE.
						if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Attempts to save a playlist to file. If successful, broadcast action PLAYLIST_SAVED is sent and status is set to SAVED,
	 * otherwise status is set to ERROR_SAVING and an error is broadcast.
	 *
	 * @param playlist The playlist to be saved
	 * @param path The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		// Rejects a missing playlist or empty path before the loader is touched, so the previous
		// loader stays in place.
		if((playlist == null) || (path == null) || ("".equals(path))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy sees SAVING and leaves the
		// save running.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFile(playlist);
		if(loader != null) {
			try {
				loader.save(this, path);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
				sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	/**
	 * Handles an intent being sent by the caller to this IntentService to start an action.
	 *
	 * @param intent An intent with action set to one of the LOAD, EXPAND, SAVE or CANCEL actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist result = null;
				final String path = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, that is one day; a
				// value of 0 or less disables the check.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				if((path != null) && (!"".equals(path))) {
					result = loadPlaylist(path, maxAgeMillisecs);

					// Any cancel signal wins over a result, so a playlist that did load is dropped
					// and currentPlaylist is left unchanged; an expander left cancelled by an
					// earlier EXPAND also counts.
					if((cancelRequested) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else {
						if(result != null) {
							// We successfully loaded a playlist so broadcast this fact
							Intent i = null;
							if(result != null) {
								i = new Intent();
								i.setAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								i.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
								sendBroadcast(i);
							}
						} else {
							// The STATUS extra carries whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING after a failed load that threw
							// nothing.
							Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
							sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist exp = null;
				// The static playlist is copied to a local first, so a LOAD finishing meanwhile
				// cannot switch this expansion to another playlist.
				Playlist current = currentPlaylist;
				if(current != null) {
					final String id = current.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePath = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
					// Only the empty string turns off saving here; a null savePath gets past this
					// test and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePath) ? intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					// A cancel that arrived before expansion returns before any expander is
					// created.
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if((current != null)) {
						Resources r = getResources();
						if(r != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if(expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The builder gets artist, image, album and genre from the current
								// playlist, then expands the four resource string arrays and
								// builds the result.
								Playlist.PlaylistExpander builder = expander;
								builder.artist = current.artist;
								builder.imageUrl = current.imageUrl;
								builder.album = current.album;
								builder.genre = current.genre;
								exp = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins over a built playlist, so exp is thrown away.
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if(exp != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(exp != null) {
							Intent i = null;
							i = new Intent();
							i.setAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the expanded playlist.
							currentPlaylist = exp;
							i.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", exp.id);
							sendBroadcast(i);
						}

						// The save runs after the EXPANDED broadcast and moves status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(exp, savePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again and turns a null currentPlaylist into
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME"));
			} else if(("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.CANCEL".equals(action))) {
				// Do nothing as onStartCommand will have done it all
			}
		}
	}

	/**
	 * The field is set before the write, so a following broadcastError reports this status; commit
	 * writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always sent; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String path, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
		if(path != null) {
			intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", path);
		}
		if(id != null) {
			intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}
}
