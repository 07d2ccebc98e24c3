/*
 * Runs as a background IntentService that loads, expands and saves a shared current playlist in
 * response to LOAD, EXPAND, SAVE and CANCEL intents, and reports each outcome with a broadcast
 * intent. onHandleIntent handles work intents one at a time on the worker thread. CANCEL is caught
 * in onStartCommand on the main thread so it can flag work that is already running. Each status
 * change is written to private SharedPreferences, which lets the static readStatus and is...()
 * helpers answer from any component without binding to the service.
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

public class Radio27595_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and read by callers through getCurrentPlaylist; LOAD and
	 * EXPAND replace it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the file and expander in use so onStartCommand and onDestroy can mark them cancelled
	 * while onHandleIntent is still working with them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError sends it, and
	 * onDestroy checks it so a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio27595_PlaylistManager() {
		super("Radio27595_PlaylistManager");
	}

	// returns the playlist most recently loaded or expanded
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// loads the playlist from the given file; returns null if it is missing,
	// stale or could not be read
	private Playlist loadPlaylistFile(String filename, long maxDaysOld) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long currentMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
			
				// A cancelled or failed load sets no status here, leaving LOADING in place and
				// returning null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileMillis = playlistFile.timestamp;
					// A negative difference means a timestamp in the future, which is treated as
					// stale too.
					long deltaMillis = currentMillis - fileMillis;

					// maxDaysOld is compared directly with a millisecond difference; from LOAD it
					// is the MAX_AGE_MILLISECS extra, default 86400000. Example: a file saved
					// 90000000 ms ago exceeds that default, so it is STALE and null is returned. A
					// value of 0 or less turns the age check off.
					if (maxDaysOld > 0 && (deltaMillis < 0 || deltaMillis > maxDaysOld)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; it must use the same preference file and
	 * STATUS key that setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")){ 
			String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
			readStatus = PlaylistStatus.valueOf(status);
		}

		return readStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// attempts to save the specified playlist to disk
	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist, or a null or empty filename, skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast a "playlist saved" message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
				// Returning here keeps a successful save from reaching the error broadcast; an
				// IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// something went wrong - an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	/**
	 * Updates the field and the persisted copy; commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
            	edit.putString("STATUS", newStatus.name());
            	edit.commit();
            }
        }
	}
	
	/**
	 * The ERROR broadcast carries the current status name so receivers can tell which operation
	 * failed; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	// returns true if the playlist manager is expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// don't interrupt a save operation, but everything else we tell to cancel
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
		    	// Cancellation is done by setting the state directly; loadPlaylistFile checks
		    	// isCancelled after load returns.
		    	playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;	    	
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.action.LOAD".equals(action)) { 
				// Set first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylistFile(filename, maxAge);

					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// user requested cancellation in onStartCommand
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// playlist not found or error loading
						Intent broadcastEvent = new Intent();
						broadcastEvent.setAction("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status left by loadPlaylistFile, for example STALE,
						// NOT_FOUND or ERROR_LOADING, telling receivers why nothing was loaded.
						broadcastEvent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
						broadcastEvent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastEvent);
					} else if (playlist != null) {
						Intent broadcastEvent = new Intent();
						broadcastEvent.setAction("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist get the new one.
						Radio27595_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastEvent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastEvent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the current playlist, so an earlier LOAD or EXPAND must have set
				// it; otherwise ERROR_EXPANDING is broadcast with no extras.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each extra names a string-array resource, and the four arrays are passed
					// together to expand.
					int fileNamesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING after a successful expand.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Resources res = null;
					Playlist expandedPlaylist = null;
					
			    	// Checked before any work, so a CANCEL received earlier in this service
			    	// instance ends the request at once.
			    	if (cancelled) {
						// user requested cancellation in onStartCommand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
			    	} else {
						if (playlist != null) {
							res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.author = playlist.author;
									playlistExpander.link = playlist.link;

									String[] fileNames = res.getStringArray(fileNamesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

						    		expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
			    	}

					// The expander's own flag is tested because onStartCommand can cancel it while
					// expand runs on this thread.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// user requested cancellation in onStartCommand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastEvent = new Intent();
							broadcastEvent.setAction("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a later SAVE and the receivers see
							// the expanded version.
							Radio27595_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastEvent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastEvent);
						}

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the current playlist as it stands; a null playlist or filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27595.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
			    	playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
		
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the expander again if it is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
