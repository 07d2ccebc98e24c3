/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Callers send a LOAD, SAVE, EXPAND or CANCEL action with
 * extras. Load reads a Playlist.PlaylistFile and rejects it when it is older than a maximum age.
 * Expand builds a new playlist from the static current playlist and four string-array resources,
 * and save writes the current playlist to a file. Successful loads and expansions replace the
 * static current playlist, and each status change is also stored in shared preferences so static
 * helpers like isLoading can read progress from any context.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27608_PlaylistManager extends IntentService {

	/**
	 * Shared with other classes through the getter and setter; a successful load or expand
	 * replaces it, and SAVE writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
    /**
     * Written on the worker thread through setStatus and read on the main thread in onDestroy;
     * volatile so each thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Set on the main thread by a CANCEL intent and polled by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * Hold the task in progress so onStartCommand and onDestroy, on the main thread, can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
	
	protected static final String PREFS_NAME = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
	
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL  = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.CANCEL";

    /**
     * Extras read by onHandleIntent; FILENAME, STATUS and PLAYLIST_ID are also attached to
     * outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS";
    
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public Radio27608_PlaylistManager() { 
    	super("Radio27608_PlaylistManager"); 
    }

	@Override
	public void onCreate() {
		super.onCreate();

	}
	
	@Override
	public void onDestroy() {
		
    	// A save in progress is left to finish, but a pending or running load is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null) {
    			if (playlistFile.isPending() ||  playlistFile.isRunning() ) {
    				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    			}
    		}
    	}
    	
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
    	}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, while onHandleIntent works
        // through intents one by one, so a CANCEL handled here reaches a task that is still
        // running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested = true;
    	    	if (playlistFile != null) {
    	        	playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	    	}
    	    	if (playlistExpander != null) {
    	    		playlistExpander.cancel();
    	    	}
            	// The intent still goes to super below, which queues it; onHandleIntent ignores it
            	// when its turn comes.
            	stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default maximum age is 86400000 ms, one day; zero or less turns the staleness
            	// test off.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            	// A missing or empty filename fails at once with ERROR_LOADING.
            	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          	    
            		// Cancellation is checked first, so a playlist that did load is discarded if a
            		// cancel arrived during the read.
            		if (cancelRequested || 
            			((playlistFile != null) && (playlistFile.isCancelled())) ||
            			((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
             	    	broadcastError(filename, null);
            		}
            		else if (playlist != null) {
	         	    	if (playlist != null) {
	         	    		final Intent broadcastLoaded = new Intent();
	         	    		broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	         	        	broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	         	        	// The loaded playlist becomes the shared current one before receivers
	         	        	// are told.
	         	        	currentPlaylist = playlist;
	         	        	broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
	         	        	sendBroadcast(broadcastLoaded);
	         	    	}
            		}
            		else {
	         	    	// Reached when loadPlaylist returned null; the status extra carries the
	         	    	// reason it set, such as STALE or NOT_FOUND.
	         	    	final Intent broadcastNotLoaded = new Intent();
	         	    	broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	         	    	broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	         	    	broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
	         	    	broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
	         	    	sendBroadcast(broadcastNotLoaded);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	
            	// A null current playlist or a missing filename ends in ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String playlistId = null;
            	
            	// Read once so the whole expansion uses one playlist even if the static field is
            	// replaced meanwhile.
            	final Playlist currentPlaylistClone = currentPlaylist;
            	
            	if (currentPlaylistClone != null) {
            		
            		playlistId = currentPlaylistClone.id;
            		
        			// Each id must name a string-array resource; getStringArray throws
        			// Resources.NotFoundException for one that does not, including the default 0.
        			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		
        			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            		
            		// Saving needs both a non-empty filename and the extra set to true.
            		boolean saveAfterExpanding = !"".equals(saveFilename) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
            		Playlist playlist = null;

            		// A cancel that arrived before this intent's turn stops it here, before
            		// anything is built.
            		if (cancelRequested) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	    broadcastError(null, currentPlaylistClone.id);
            			return;
            		}
            		else if (currentPlaylistClone != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				// The expander starts from the current playlist's id and title and
            				// copies its description, artist, album and image URL; expand then
            				// takes the four arrays and build yields the new playlist.
            				playlistExpander = new Playlist.PlaylistExpander(currentPlaylistClone.id, currentPlaylistClone.title);  
            				if (playlistExpander != null) {
                    			
            					final String[] filesStrings =  resources.getStringArray(filesResId);
            					final String[] titleStrings = resources.getStringArray(titlesResId);
            					final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
            					final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
            					
            					playlistExpander.description = currentPlaylistClone.description;
            					playlistExpander.artist = currentPlaylistClone.artist;
            					playlistExpander.album = currentPlaylistClone.album;
            					playlistExpander.imageUrl = currentPlaylistClone.imageUrl;
                    			
                    			playlist = playlistExpander.expand(
                    				filesStrings, titleStrings, descriptionStrings, trackTypesStrings	                    			
                    			).build(); 
                    			
            				}
            			} 

            		}            
            		
                	// A cancel during expansion wins over any result, the same order as in the
                	// load path.
                	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	    broadcastError(null, playlistId);
                	}
            		else if (playlist != null) {
         	    			    
            	    	setStatus(PlaylistStatus.EXPANDED);
            	    	
            		    if (playlist != null) {
	         	    		final Intent broadcastExpanded = new Intent();
	         	    		broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	         	    		broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	         	    		// The expanded playlist replaces the shared current one, and receivers
	         	    		// get its id.
	         	    		currentPlaylist = playlist;
	         	    		broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	         	    		sendBroadcast(broadcastExpanded);
            	    	}
                		
            		    // savePlaylist moves the status on to SAVING and then SAVED or
            		    // ERROR_SAVING, so EXPANDED is not the final status when saving.
            		    if (saveAfterExpanding) 
                			savePlaylist(playlist, saveFilename);
            		}
            		else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	    broadcastError(null, playlistId);
            		}
            	}
            	else {
                	// No current playlist to expand; the error broadcast carries only the status.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	    broadcastError(null, null);
            	}
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
	
    /**
     * Returns the playlist only when the file loaded without cancel or failure and is fresh,
     * otherwise null with the reason left in status. Example: with the one-day default, a file
     * stamped 25 hours ago has an age of 90000000 ms, which exceeds 86400000, so it is STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistFile();
    	
    	if (playlistFile != null) {
    		try {
    			
    			// get the current time
    			long now = System.currentTimeMillis();
    			
    			// The time is captured before reading the file, so a slow read does not make the
    			// file look older.
    			playlistFile.load(this, filename);
    			
       	     	// A cancelled or failed load returns null and leaves the status at LOADING.
       	     	if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
       	     		
    				// calculate the age of the file
    				long age = now - playlistFile.timestamp;
    				
    				// see if the playlist is stale
    				boolean stale = (maxAgeMilliSecs > 0) && ( (age < 0) || (age > maxAgeMilliSecs));
    				// A timestamp later than now gives a negative age, which also counts as stale.
    				if (!stale) {
    					playlist = playlistFile.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    				else {
                		setStatus(PlaylistStatus.STALE);
    				}
    			}
    		}
    		catch (FileNotFoundException fE) {
				// FileNotFoundException is a subclass of IOException, so this more specific catch
				// comes first to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException iOE) {
    			
    			iOE.printStackTrace();
    			
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			
    		}
    	}
    	
   	    return playlist;
    }

    /**
     * Writes through a new PlaylistFile and broadcasts SAVED on success; a null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		
        	setStatus(PlaylistStatus.SAVING);
        	
        	playlistFile = new Playlist.PlaylistFile(playlist);
        	if (playlistFile != null) {
        		try {
        			
            		playlistFile.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
           	    	
                	final Intent notifySaved = new Intent();
         	    	notifySaved.setAction(BROADCAST_PLAYLIST_SAVED);
         	    	notifySaved.addCategory(Intent.CATEGORY_DEFAULT);
         	    	notifySaved.putExtra(EXTRA_FILENAME, filename);
         	    	sendBroadcast(notifySaved);
         	    	// Returning here skips the error reporting below, which every other path
         	    	// reaches.
         	    	return;
        			
        		}
        		catch (IOException iOE) {
        			iOE.printStackTrace();
        		}
        	}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
 	    broadcastError(filename, null);
    }
    
    /**
     * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	
    	// set the new status
    	status = newStatus;
    	
		// record the new status in shared preferences as well
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
	        	// store the new status
				preferenceEditor.putString(PREF_STATUS, newStatus.name());
	    	    // commit all changes made to the preference editor
				preferenceEditor.commit();
			}
		}
    	
    }
    
    /**
     * The status extra is always present, but filename and playlist id are added only when
     * non-null, so receivers should test for them.
     */
    private void broadcastError(String filename, String playlistId) {
 	    // notify receivers of the error and the current status
 	    final Intent broadcastError = new Intent();
 	    broadcastError.setAction(BROADCAST_ERROR); 	    
 	    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
 	    broadcastError.putExtra(EXTRA_STATUS, status.name());
 	    if (filename != null) {
 	    	broadcastError.putExtra(EXTRA_FILENAME, filename);
 	    }
 	    if (playlistId != null) {
 	    	broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 	    }
 	    sendBroadcast(broadcastError);    	
    }
    
    /**
     * Reads the value stored by setStatus and returns UNKNOWN when nothing has been stored yet;
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String storedStatus = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
}
