/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a filename, playlist id or status name. A
 * playlist that loads or expands successfully is kept in the static lastPlaylist, which activities
 * read and which EXPAND and SAVE take as their input. An expand therefore needs an earlier
 * successful load or a setLastPlaylist call. Every status change goes through setStatus, which
 * also stores the name in shared preferences so the static helpers can read progress from any
 * component. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * service, cancels the file or expander in use and stops the service.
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

public class Radio27598_PlaylistManager extends IntentService {
	// Playlist to keep to allow shared loaded playlist between activities
	private static Playlist lastPlaylist; 

	// Keep in memory while running/loading so that we can cancel operations
	// Needs to be volatile since we are working in different threads
	private volatile Playlist.PlaylistFile playlistFile;	
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by onHandleIntent after a load
	 * returns and before an expansion starts.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED
	 * send its name, while the static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at each EXPAND so onStartCommand and onDestroy can cancel the expansion in
	 * progress; afterwards it keeps the last expander, whose cancelled state the LOAD branch also
	 * checks.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio27598_PlaylistManager() {
		super("Radio27598_PlaylistManager");
	}

	// Access method for the Activities to get the last playlist loaded (or null if not set)
	static Playlist getLastPlaylist() {
		// Static, so it holds the result of the last successful LOAD or EXPAND across service
		// instances for the life of the process.
		return lastPlaylist;
	}
	
	// Load playlist file from given filename, will return playlist or null if not loaded
    private Playlist loadPlaylist(String playlistFilename, long timeoutMs) {
		// Returns null unless the file loads without being cancelled or failing and is no older
		// than timeoutMs; a cancelled or failed load leaves the status as the caller set it.
		Playlist pl = null;

		// Stored in the field before loading so that a CANCEL arriving on the main thread can mark
		// this same object cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long time = System.currentTimeMillis();
				playlistFile.load(Radio27598_PlaylistManager.this, playlistFilename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// playlist loading cancelled
				} else {
					// Age measured from the start of the request; for example, a start time of
					// 1,000,000 and a timestamp of 900,000 give 100,000 ms, which is fresh under
					// the 86,400,000 ms default.
					long lastModified = time - playlistFile.timestamp;
					
					// Mark the stored version as stale if it is older than the allowed maximum age
					if (timeoutMs > 0 && (lastModified < 0 || lastModified > timeoutMs)) {
						// A timeout of zero or less disables the age check, and a negative age (a
						// timestamp later than the start time) counts as stale; a stale file
						// returns null without building the playlist.
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistFile.getPlaylist(Radio27598_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it; a missing file is reported as NOT_FOUND with no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
    }

    /**
     * Reads the status that setStatus persisted, so callers see it even after this service
     * instance is gone; it returns UNKNOWN when nothing is stored, and a stored name matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			rc = PlaylistStatus.valueOf(statusName);
		}
		return rc;
	}

	/**
	 * Lets an activity install a playlist for a later EXPAND or SAVE without going through LOAD.
	 */
	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
	 * with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist pl, String playlistFilename) {
		if (pl == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field as a load is, but onDestroy does not mark it cancelled while the
			// status is SAVING.
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile != null) {
				try {
					playlistFile.save(Radio27598_PlaylistManager.this, playlistFilename);
	
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", playlistFilename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, then writes the name synchronously with commit, so a readStatus
	 * call made straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status, the activity might be dead by the time it wants to ask for it
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the error status before calling this; the
	 * filename and id extras are added only when non-null, so receivers may get either, both or
	 * neither.
	 */
	private void broadcastError(String playlistFilename, String radioShowId) {
		// broadcast an error with the current status
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", playlistFilename);
		if (radioShowId != null) broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", radioShowId);
		sendBroadcast(broadcast);
	}

	// helper methods
	static boolean isExpanding(ContextWrapper wrapper) {
		// These helpers read the persisted status, which remains as last written after the service
		// stops.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs when the queue empties or after stopSelf from a CANCEL. A pending or running file is
	 * marked cancelled unless a save is under way, which lets a save finish, and an active
	 * expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		// If saving then don't abort
		
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Called on the worker thread once per queued intent, in arrival order; each of LOAD, EXPAND
	 * and SAVE starts by setting its in-progress status, and an unrecognised action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 86,400,000 ms, which is
				// one day.
				final long timeoutMs = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist reloadedPlaylist = loadPlaylist(playlistFilename, timeoutMs);

					// Checked after the load returns, because a CANCEL may have flagged the
					// service or marked the file during the load; the expander may be left over
					// from an earlier EXPAND.
					if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// playlist loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (reloadedPlaylist != null) {
							if (reloadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out so that a receiver calling
								// getLastPlaylist finds the new playlist.
								lastPlaylist = reloadedPlaylist;
								broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", playlistFilename);
								sendBroadcast(broadcast);
							}
						} else {
							// Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load, which
							// leaves the status at LOADING; the status extra tells receivers which
							// case occurred.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the rest of the expansion works from one source even if
				// lastPlaylist changes meanwhile.
				final Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist != null) {
					
					Playlist expandedPlaylist = null;
					final String radioShowId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
					// A null filename also passes the empty-string test, so autoSave can be true
					// with no filename, and savePlaylist then reports ERROR_SAVING.
					final boolean autoSave = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// extract the file names, titles, descriptions and track types
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (sourcePlaylist != null && res != null) {
							// Assigned to the field before the blocking expand so that
							// onStartCommand or onDestroy can cancel it while it runs.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							
							// Expand it, blocking until done
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = sourcePlaylist.description;
								expander.link = sourcePlaylist.link;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// A cancelled expander takes precedence over a missing result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// playlist expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, radioShowId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, radioShowId);
					} else {
						// A requested save runs after the EXPANDED broadcast, moving the status on
						// to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// optionally save playlist
						if (autoSave) savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					// With no playlist from a LOAD or setLastPlaylist there is nothing to expand,
					// and the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself and handles a null lastPlaylist or
				// filename.
				setStatus(PlaylistStatus.SAVING);

				final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist, playlistFilename);
			} else if ("com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while the worker is busy; the CANCEL is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev137436.app216071.Radio27598.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf without a start id stops the service even if other requests are queued, and
			// this leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
