/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step is recorded by setStatus, both in a field and
 * in private SharedPreferences, so the static read helpers can check progress from any
 * ContextWrapper without holding the service. A successful load or expand replaces the static
 * current playlist, which a later EXPAND or SAVE request reads, so those requests depend on an
 * earlier LOAD or setCurrentPlaylist call. A CANCEL intent is acted on at once in onStartCommand
 * by flagging the running loader or expander, and the worker checks those flags after its step
 * returns.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27605_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader or saver ran last, so a cancel or onDestroy can flag it while it is
	 * working.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a service instance and is shared through the accessors by
	 * every instance and caller, with no synchronization.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Nothing resets this, so once a CANCEL sets it, later LOAD and EXPAND requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored name goes through valueOf, so a
	 * name that matches no constant throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		// The same preferences name and key that setStatus writes, so the two must change
		// together.
		final SharedPreferences sp = cw.getSharedPreferences(
				"com.mivorio.dev137436.app216071.Radio27605.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus s = readStatus(cw);
		
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus s = readStatus(cw);
		
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	
    /** IntentService has no default (no-argument) constructor, so this one must be defined */
	public Radio27605_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio27605_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent processes intents in
		// order, so a cancel queued behind a running LOAD or EXPAND would only be seen after that
		// request finished.
		if (intent != null &&
				"com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The worker checks this flag and isCancelled after each step, which sends it to the
			// CANCELLED_ statuses.
			this.cancelled = true;
			
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still passed to super, which queues it; onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
    		if ("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.action.LOAD".equals(action)) {
    			Playlist newPlaylist = null;
    			
    			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
    			// load.
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
    			// Defaults to one day
    			final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			
    			// A null or empty name skips loading and reports ERROR_LOADING.
    			if (fileName != null && !"".equals(fileName)) {
    				newPlaylist = loadPlaylist(fileName, maxAge);
    				
    				// Cancellation is checked before the result, so a playlist that loaded just
    				// before a cancel is dropped and not published.
    				if (!this.cancelled &&
    						(this.fileLoader == null || !this.fileLoader.isCancelled()) &&
    						(this.expander == null || !this.expander.isCancelled())) {
    					
        				if (newPlaylist != null) {
        					if (newPlaylist != null) {
        						final Intent resultIntent = new Intent();
        						resultIntent.setAction("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.broadcast.PLAYLIST_LOADED");
        						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						// The static playlist is replaced before the broadcast goes out,
        						// so receivers that call getCurrentPlaylist see the new one.
        						setCurrentPlaylist(newPlaylist);
        						resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
        						sendBroadcast(resultIntent);
        					}
        				}
        				else {
        					// A null result without a cancel carries the status left by
        					// loadPlaylist, such as STALE or NOT_FOUND, in the STATUS extra, so
        					// receivers can tell why the load failed.
        					final Intent resultIntent = new Intent();
        					resultIntent.setAction("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", this.status.name());
        					resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
        					sendBroadcast(resultIntent);
        				}
    				}
    				else {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(fileName, null);
    				}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
    		}
    		else if ("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.action.EXPAND".equals(action)) {
    			// EXPANDING is stored first, so isExpanding and isSavingOrExpanding report it
    			// while the arrays are expanded.
    			setStatus(PlaylistStatus.EXPANDING);
    			final Playlist currentPlaylist = getCurrentPlaylist();
    			
    			if (currentPlaylist != null) {
    				// Copied up front so the error broadcasts after expansion still name the
    				// playlist that was being expanded.
    				final String currentPlaylistId = currentPlaylist.id;
					
    				// Each resource id selects a string array for files, titles, descriptions or
    				// track types, and each defaults to 0 when its extra is absent.
    				final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int namesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int typesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			
					final String fileName = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty; a
					// missing name gives null, which passes this check and is then rejected by
					// savePlaylist with ERROR_SAVING.
					final boolean save = (!"".equals(fileName) && 
							intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        			
        			Playlist expandedPlaylist = null;
        			
        			// A cancel that arrives before this point stops the request before any
        			// resources are read.
        			if (this.cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, currentPlaylist.id);
        				return;
        			}
        			else if (currentPlaylist != null) {
        				final Resources res = getResources();
        				
        				if (res != null) {
	        				// Storing the expander in the field before expand starts lets
	        				// onStartCommand and onDestroy cancel it while it runs.
	        				this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	        				
	        				if (this.expander != null) {
	    						final String[] fileNames = res.getStringArray(filesResId);
	    						final String[] names = res.getStringArray(namesResId);
	    						final String[] descriptions = res.getStringArray(descsResId);
	    						final String[] trackTypes = res.getStringArray(typesResId);
	    						
	    						final Playlist.PlaylistExpander playlistExpander = this.expander;
	    						// These values are copied onto the expander before expand and
	    						// build run.
	    						playlistExpander.description = currentPlaylist.description;
	    						playlistExpander.info = currentPlaylist.info;
	    						playlistExpander.author = currentPlaylist.author;
	    						playlistExpander.imageUrl = currentPlaylist.imageUrl;
	        					expandedPlaylist = playlistExpander.expand(fileNames,
	        							names,
	        							descriptions,
	        							trackTypes).build();
	        				}
        				}
        				
        			}
        			
        			// Checked before the result so a cancel during expand wins over a non-null
        			// playlist.
        			if (this.expander != null && this.expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, currentPlaylistId);
        			}
        			else if (expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				
        				if (expandedPlaylist != null) {
        					final Intent resultIntent = new Intent();
        					resultIntent.setAction("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					setCurrentPlaylist(expandedPlaylist);
        					resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        					sendBroadcast(resultIntent);
        				}
        				
        				// The save runs after the EXPANDED broadcast, so receivers can see the new
        				// playlist before a SAVED or save-error broadcast arrives, and the status
        				// moves on to SAVING.
        				if (save) {
        					savePlaylist(expandedPlaylist, fileName);
        				}
        			}
        			else {
        				// Reached when no playlist was built without a cancel, for example when
        				// getResources returns null.
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, currentPlaylistId);
        			}
        		}
        		else {
    				// There is no current playlist to expand, so the error carries neither a file
    				// name nor an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
        	}
    		else if ("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.action.SAVE".equals(action)) {
    			// Saves whatever the static current playlist holds; a null playlist or a missing
    			// name ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME"));
    		}
    		else if ("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancelling is handled in onStartCommand
    		}
    	}
	}
	
	/**
	 * Returns the playlist only when the file loaded and is fresh enough; otherwise it returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist (final String fileName, final long maxAge) {
		Playlist result = null;
		
		this.fileLoader = new Playlist.PlaylistFile();
		
		if (this.fileLoader != null) {
			try {
				// The clock is read before loading, so time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				
				this.fileLoader.load(this, fileName);
				
				// If the loader was cancelled or failed without throwing, no status is set here
				// and LOADING remains.
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
					// 90000000, which is above maxAge, so the status is STALE and null is
					// returned. A timestamp later than now gives a negative age, which is also
					// STALE, and a maxAge of 0 or less turns the check off.
					final long age = now - this.fileLoader.timestamp;
				
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = this.fileLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND.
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
	 * Sends PLAYLIST_SAVED on success; a null playlist, a null or empty name, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist file, final String fileName) {
		if (file != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing fileLoader lets a cancel reach the saver, while onDestroy leaves it alone
			// as long as status is SAVING.
			this.fileLoader = new Playlist.PlaylistFile(file);
			
			if (this.fileLoader == null) {
				return;
			}
			
			try {
				this.fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent saveResultIntent = new Intent();
				saveResultIntent.setAction("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveResultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
				
				sendBroadcast(saveResultIntent);
				
				// Returning here keeps the success path away from the error handling below.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the field that broadcasts read and persists the name with commit, which writes
	 * synchronously, so a readStatus call right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus s) {
		this.status = s;
		
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}		
	}
    
    /**
     * Every error broadcast carries the current status name; the file name and playlist id are
     * added only when not null, so receivers must handle their absence.
     */
    private void broadcastError(final String fileName, final String playlistId) {
    	final Intent resultIntent = new Intent();
		
		resultIntent.setAction("com.mivorio.dev137436.app216071.Radio27605.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", this.status.name());
		
		if (fileName != null) {
			resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null) {
			resultIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	
		sendBroadcast(resultIntent);
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is not cancelled on destroy, so the file write can finish; otherwise
    	// the loader is flagged only when it is pending or running.
    	if (this.status != PlaylistStatus.SAVING) {
	    	if (this.fileLoader != null && 
	    			(this.fileLoader.isPending() || this.fileLoader.isRunning())) {
	    		this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    	}
    	}
    	
    	if (this.expander != null && 
    			(this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }
}
