package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on one worker thread, persisting its
 * status in shared preferences and reporting results by broadcast.
 */
public class Radio68155_PlaylistManager extends IntentService {

	private static final String PREFS_NAME				= "com.mivorio.dev137436.app216071.Radio68155.PlaylistManager";			//$NON-NLS-1$
	private static final String PREF_STATUS				= "STATUS";																//$NON-NLS-1$

	private static final String ACTION_LOAD				= "com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.LOAD";		//$NON-NLS-1$
	private static final String ACTION_EXPAND			= "com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.EXPAND";	//$NON-NLS-1$
	private static final String ACTION_SAVE				= "com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.SAVE";		//$NON-NLS-1$
	private static final String ACTION_CANCEL			= "com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.CANCEL";	//$NON-NLS-1$

	private static final String EXTRA_FILENAME			= "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME";				//$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS";	//$NON-NLS-1$
	
	private static final String EXTRA_STATUS		= "com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS";		//$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID	= "com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID";	//$NON-NLS-1$

	private static final String EXTRA_FILES_RES_ID			= "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID";				//$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID			= "com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID";			//$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		//$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID";		//$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	//$NON-NLS-1$
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistFile		playlistStore = null;
	private volatile Playlist.PlaylistExpander	expander      = null;
		
	/**
	 * Set once by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean		cancelled		= false;
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	
	/**
	 * Static variable that receivers can access to find out what the currently loaded/expanded/modified
	 * Playlist object is. Receivers need to listen to the custom broadcast so they know when this  
	 * value has changed.
	 */
	private static Playlist		currentPlaylist	= null;
	
	/**
	 * Creates the IntentService with a named worker thread.
	 */
	public Radio68155_PlaylistManager() {
		super("Radio68155_PlaylistManager"); //$NON-NLS-1$
	}
	

	/**
	 * Currently loaded/expanded/modified Playlist object, if any. 
	 */
	static Playlist getCurrentPlaylist() {
		return Radio68155_PlaylistManager.currentPlaylist;
	}


	/**
	 * Loads a Playlist object from the file with the specified name.
	 * 
	 * Note that if successful the loaded Playlist is only returned, not broadcast.
	 * 
	 * @param filename - Name of playlist file.
	 * @param maxAgeMillis - Max age in milliseconds of the save file, if > 0.
	 * @return  Playlist object loaded from the file, or null when an error occurred or the loading was cancelled. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long			now			= 0;
		long			fileAge		= 0;
	
		Playlist		playlist	= null;

		this.playlistStore = new Playlist.PlaylistFile();
		if (this.playlistStore == null)
			return playlist;
		
		try {
			now = System.currentTimeMillis();
			this.playlistStore.load(this, filename);
			if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
				// cancelled or failed
				return playlist;
			}
			// A negative age means the file timestamp is in the future; with a positive max age
			// that counts as stale, as does anything older than the max.
			fileAge = (now - this.playlistStore.timestamp);
			// A max age of zero or less disables the staleness check, so any readable file is
			// accepted.
			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
				// Playlist is stale
				setStatus(PlaylistStatus.STALE);
			}
			else {
				// The status is STALE with a null result, so the caller sends PLAYLIST_NOT_LOADED
				// rather than an error.
				playlist = this.playlistStore.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException fe) {
			// Don't treat loading file that doesn't exist as error
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			// Other IO failures return null with ERROR_LOADING, which the LOAD handler broadcasts
			// as PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Returns the status of the PlaylistManager for which the supplied ContextWrapper is a Context
	 * (Activity or Service). 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus	ps	= PlaylistStatus.UNKNOWN;
		SharedPreferences	settings;
		
		// Reads the status persisted by setStatus, so it works from any context without a
		// reference to the service instance.
		if ( (settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) == null) {
			return ps;
		}
		
		if (settings.contains(PREF_STATUS)) {
			// valueOf throws if the stored string is not a current PlaylistStatus name, for
			// example after an enum constant is renamed.
			ps = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}


	/**
	 * Set the currently loaded/expanded/modified Playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio68155_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * Save the supplied Playlist object to the file with the specified name.
	 * 
	 * @param playlist - Playlist object to be saved to file.
	 * @param filename - Name of playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name or a null playlist is reported as a save error instead of reaching
		// the file layer.
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		this.playlistStore = new Playlist.PlaylistFile(playlist);
		if (this.playlistStore == null)
			return;
		
		try {
			this.playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		/* Error occurred */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Sets and persists the status of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences	prefs;
		SharedPreferences.Editor		settings;

		// The in-memory field is set first so broadcasts sent right after carry the new status
		// even if persisting fails.
		this.status = status; 
		if ( (prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) == null) {
			return;
		}
		if ( (settings = prefs.edit()) == null) {
			return;
		}
		settings.putString(PREF_STATUS, status.name());
		// commit writes synchronously, so the status other components read through getStatus is
		// current once this returns.
		settings.commit(); 
	}


	private void broadcastError(String filename, String playlistId) {
		Intent intent = null;
	
		intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio68155_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Radio68155_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio68155_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);

	}


	/**
	 * Convenience method to determine whether this PlaylistManager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Convenience method to determine whether this PlaylistManager is currently loading and/or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Convenience method to determine whether this PlaylistManager is currently saving and/or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed, so a file is not left
		// half written.
		if (status != PlaylistStatus.SAVING) {
			// If a save session is active, don't cancel the PlaylistFile object
			if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent) 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String 	action 	= intent.getAction();
					
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String		filename		= intent.getStringExtra(Radio68155_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the sender supplies no max age.
				final long			maxAgeMillis	= intent.getLongExtra(Radio68155_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load is reported as an error
					// even if a playlist was returned.
					if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast so receivers can read it
						// through getCurrentPlaylist.
						Radio68155_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none there
				// is nothing to expand.
				final Playlist	playlist	= Radio68155_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Resource ids default to 0 when missing, and getStringArray throws for id 0.
				final int			filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int			titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int			descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int			trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String		filename			= intent.getStringExtra(Radio68155_PlaylistManager.EXTRA_FILENAME);
				// Saving only happens when a non-empty filename was given; a null filename passes
				// this test and savePlaylist then reports ERROR_SAVING.
				final boolean		saveAfterExpanding	= (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
				
				Playlist expandedPlaylist	= null;
				Resources	res				= 	null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if ((res = this.getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[]		files			= res.getStringArray(filesResId);
						final String[]		titles			= res.getStringArray(titlesResId);
						final String[]		descriptions	= res.getStringArray(descriptionsResId);
						final String[]		trackTypes		= res.getStringArray(trackTypesResId);
						expander.title  	               	    = playlist.title;
						expander.description  	               	    = playlist.description;
						expander.subtitle   		       	= playlist.subtitle;
						expander.imageUrl = playlist.imageUrl;
						

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Cancellation takes precedence over the result, so a cancelled expander is
				// reported even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					/* Playlist expander was cancelled */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (expandedPlaylist == null) {
					/* Playlist expander returned null */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else { 
					/* Successful expand operation */
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast so
						// receivers see the new value.
						Radio68155_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					
					// The save runs on this same worker thread after the EXPANDED broadcast, so
					// its SAVED or error status follows.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist	playlist = Radio68155_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Radio68155_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Does nothing here, that happens in onStartCommand() instead. */						
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the running work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/* Lets a running LOAD or EXPAND action notice the cancellation. */
			this.cancelled =  true;
					
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf lets onDestroy cancel the expander and any load still running.
			stopSelf();	// let onDestroy() release resources
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
