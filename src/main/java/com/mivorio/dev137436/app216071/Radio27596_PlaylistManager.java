package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands, and saves playlists.
 */
public class Radio27596_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which stops once
	 * its queue is empty; it is shared by every caller in the process.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker; it is never reset, so
	 * it lasts for the life of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/** */
    public Radio27596_PlaylistManager()
    {
        super("Radio27596_PlaylistManager");
    }

	/**
	 * Get the currently-loaded playlist.
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static method to read the last-saved status of playlist
	 * loading, expanding or saving.
	 *
	 * If either no preferences file exists, or the STATUS key is
	 * not present, {@link PlaylistStatus#UNKNOWN} is returned.
	 *
	 * @return status as saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The same preferences name that setStatus writes; both must change together or readers
		// will always see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches an enum constant, for example
			// after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Set the currently-loaded playlist
	 *
	 * @param playlist new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Helper method to set and save the status
	 * @param status new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a status read from another component right after
				// this call already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that is current when the error is sent, so callers must set the
		// status before calling this.
		broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * @return whether the saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the saved status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the saved status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Private helper to load a playlist from a file
	 *
	 * @param filename file to load
	 * @param maxAge maximum age of file - if age is exceeded, file will not be loaded and status set to STALE
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Assigned to the field before opening so a CANCEL arriving meanwhile can mark this file
		// cancelled.
		this.playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A file cancelled or failed during open is left unread; the caller then reports the
				// cancel.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long actualAge = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. A negative age means the
					// file's timestamp is in the future, which also counts as stale. With the
					// default 86400000 ms, a file modified 25 hours ago is stale.
					if (maxAge > 0 && (actualAge < 0 || actualAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Private helper to save a playlist to a file
	 *
	 * @param playlist playlist to save
	 * @param filename file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Returning here skips the error status and error broadcast at the end of the
				// method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so that the write to the file can finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day in milliseconds.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancelled file, or a cancelled expander, after the load counts as a
					// cancellation, not as success.
					boolean broadcastNotLoaded =
							cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled());
					if (broadcastNotLoaded) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistToSave = currentPlaylist;
				if (playlistToSave != null) {
					String originalId = playlistToSave.id;
					// A missing extra gives resource id 0, and getStringArray throws
					// Resources.NotFoundException on it.
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
					// A missing FILENAME gives null, which still passes the empty-string test;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToSave.id);
						return;
					} else if (playlistToSave != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToSave.id, playlistToSave.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// A local copy, so the fields below are set on this expander even
								// if the field is reassigned.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.sourceType = playlistToSave.sourceType;
								currentExpander.encoding = playlistToSave.encoding;
								currentExpander.separator = playlistToSave.separator;
								currentExpander.format = playlistToSave.format;
								playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a result, in the same way the LOAD branch reads
					// a cancelled file.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the CANCEL action as soon as it arrives, before any queued
	 * intents are processed.
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.CANCEL".equals(action)) {
					cancelled = true;
					if (playlistFile != null) {
						playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// This stops the whole service, so queued LOAD, EXPAND and SAVE intents are
					// dropped along with the current one.
					stopSelf();
				}
			}
		// CANCEL is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
