/*
 * Runs a background IntentService that loads, expands and saves a playlist one request at a time
 * on its worker thread and announces each outcome with a broadcast. onHandleIntent handles the
 * queued LOAD, EXPAND and SAVE actions. onStartCommand handles CANCEL at once on the main thread
 * by setting a flag, cancelling the active loader or expander and stopping the service. Every
 * status change goes through setStatus, which also writes the status name to shared preferences so
 * that the static getStatus, isLoading, isSaving and isExpanding helpers can read it from other
 * components. A successful load or expansion replaces the static current playlist, which the rest
 * of the process reads with getCurrentPlaylist.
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

public class Radio27600_PlaylistManager extends IntentService {

	// Prefs
	private static final String PREFS_NAME = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager";
	/**
	 * Key in the PREFS_NAME file under which setStatus stores the PlaylistStatus name and from
	 * which getStatus parses it back with valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app216071.Radio27600.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread; broadcastError copies its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so once set, every later LOAD
	 * or EXPAND handled by this service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the most recent worker objects so that onStartCommand and onDestroy, running on the
	 * main thread, can cancel whatever the worker thread is doing.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the list outlives any one service instance; it is replaced only by a successful
	 * load, a successful expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads a playlist from disk
	private Playlist loadPlaylist(final String fileName, final long checkAgeInMilliSecs) {
		Playlist list = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					final long lastMod = playlistLoader.timestamp;
					final long fileAge = now - lastMod;
					// A limit of zero or less turns off the age check, and a timestamp in the
					// future counts as stale. For example, a limit of 86400000 and a file modified
					// 25 hours ago give an age of 90000000, so the status is STALE and null is
					// returned.
					if (checkAgeInMilliSecs > 0L && (fileAge < 0L || fileAge > checkAgeInMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	// Returns status of the most recent operation
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	// Saves the current playlist to disk
	private void savePlaylist(final Playlist list, final String fileName) {
		if (list == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistLoader so that a CANCEL arriving during the save can reach it;
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(list);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					// Announce that playlist is saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				} catch (final IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	// Store the last status in shared preferences
	private void setStatus(final PlaylistStatus s) {
		status = s;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, s.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers can tell which step failed from the status extra; the file name and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Constructor
	public Radio27600_PlaylistManager() {
		super("Radio27600_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, and only when no save is in
		// progress.
		if ((status != PlaylistStatus.SAVING && playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			boolean saveAfterExpanding = false;

			// Load playlist from saved file - queued action
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the file may be at most 86400000 ms old, which is 24
				// hours.
				final long allowedFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filenameToUse == null || "".equals(filenameToUse)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToUse, null);
				} else {
					Playlist list = loadPlaylist(filenameToUse, allowedFileAge);
					// Cancellation is checked after the load and takes precedence over it, so a
					// list that did load is dropped and CANCELLED_LOADING is reported.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToUse, null);
					} else if (list != null) {
						if (list != null) {
							// Announce that playlist is loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static list is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new list.
							currentPlaylist = list;
							broadcastIntent.putExtra(EXTRA_FILENAME, filenameToUse);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Announce that playlist not loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why loading stopped, for example STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
						// exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filenameToUse);
						sendBroadcast(broadcastIntent);
					}
				}
			}

			// Expand playlist - queued action - only works on currently loaded playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on this local copy, so the static field can change without
				// affecting the run.
				final Playlist currentList = currentPlaylist;

				Playlist list = null;
				if (currentList != null) {
					final String currentListGuid = currentList.id;

					// Each resource id defaults to 0 when its extra is absent.
					// Resources.getStringArray throws NotFoundException for an id it cannot find,
					// so callers must supply all four.
					final int filesToUseId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesToUseId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsToUseId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesToUseId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
					
					// Only an empty name turns off saving here; a null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					if (!("".equals(filenameToUse))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// This early check returns before the expander is built, and no expanded
					// broadcast is sent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentList.id);
						return;
					} else if (currentList != null) {
						final Resources r = getResources();
						if (r != null) {
							// The new expander takes its id and title from the current list, and
							// the lines below copy its mode, repeat, order and flag settings.
							playlistExpander = new Playlist.PlaylistExpander(currentList.id, currentList.title);
							if (playlistExpander != null) {
								final String[] files = r.getStringArray(filesToUseId);
								final String[] titles = r.getStringArray(titlesToUseId);
								final String[] descriptions = r.getStringArray(descriptionsToUseId);
								final String[] trackTypes = r.getStringArray(trackTypesToUseId);
								playlistExpander.mode = currentList.mode;
								playlistExpander.repeatMode = currentList.repeatMode;
								playlistExpander.playbackOrder = currentList.playbackOrder;
								playlistExpander.flags = currentList.flags;
								list = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancelling the expander takes precedence over a list it managed to build.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentListGuid);
					} else if (list != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (list != null) {
							// Announce that playlist is expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = list;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(list, filenameToUse);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentListGuid);
					}
				} else {
					// No playlist has been loaded or set yet, so the error broadcast has neither a
					// file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// Save playlist to disk - queued action - only works on currently loaded playlist
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING if the current
				// playlist or the file name is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filenameToUse);
			}

			// Cancel is handled immediately in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handle immediate actions - leaves queued actions for onHandleIntent
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop a load or
			// expansion already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				Radio27600_PlaylistManager.this.stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent; a queued CANCEL
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
