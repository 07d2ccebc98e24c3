/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a broadcast. Progress is kept as a PlaylistStatus, both in a field and
 * in a private SharedPreferences file, so the static query methods can read it from any component
 * without an instance. The static loadedPlaylist links the actions: LOAD stores its result there,
 * EXPAND uses the playlist held there as its template and replaces it with the expanded one, and
 * SAVE writes whatever is held. A CANCEL intent is handled early in onStartCommand on the main
 * thread, which sets volatile flags that the worker thread reads.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio27602_PlaylistManager extends IntentService
{
	// Fields

		private static Playlist loadedPlaylist;


		/**
		 * These fields are volatile because onStartCommand and onDestroy touch them on the main
		 * thread while onHandleIntent runs on the worker thread.
		 */
		private volatile Playlist.PlaylistExpander expander;
		private volatile Playlist.PlaylistFile playlistFile;
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

		private volatile boolean cancelled;
		
    // Constructor

    	public Radio27602_PlaylistManager()
    	{
        	// Name given to the worker thread that runs onHandleIntent.
        	super("Radio27602_PlaylistManager");
    	}
		
	// Getters/setters/static accessors
    	
		static Playlist getLoadedPlaylist() 
		{
			
			return loadedPlaylist;
		}


		/**
		 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the name that
		 * setStatus stored.
		 */
		static PlaylistStatus getStatus(ContextWrapper context)
		{
			PlaylistStatus result = PlaylistStatus.UNKNOWN;

			// This preference file name must match the one in setStatus, or the two would read and
			// write different files.
			SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager", MODE_PRIVATE);
			if (prefs != null)
			{
				if (prefs.contains("STATUS"))
					result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
				
			return result;
		}
	

		static void setLoadedPlaylist(Playlist val) 
		{
			loadedPlaylist = val;
		}

		
	// Methods
		
		private Playlist loadPlaylist(String filename, long maxAgeMillis)
   		{
   			Playlist result = null;

   			playlistFile = new Playlist.PlaylistFile();
   			if (playlistFile != null)
   			{
   				try
   				{
	      			// The time is taken before loading, so age is measured against when the load
	      			// started.
	      			long timestamp = System.currentTimeMillis();

					playlistFile.load(this, filename);
	
					// A cancelled or failed load returns null and leaves the status as LOADING,
					// which onHandleIntent set.
					if (playlistFile.isCancelled() || playlistFile.hasFailed())
					{
						// Leave the status unchanged
					}
					else
					{
		      			// Example: with the default maxAgeMillis of 86400000 and a file saved
		      			// 90000000 ms earlier, age exceeds the limit and the status becomes STALE.
		      			// A negative age (file timestamp in the future) is also STALE. A
		      			// maxAgeMillis of zero or less skips the age check.
		      			long age = timestamp - playlistFile.timestamp;
		   				if ((maxAgeMillis > 0) && (age < 0 || maxAgeMillis < age))
		   					setStatus(PlaylistStatus.STALE);
		   				else
		   				{
		   					result = playlistFile.getPlaylist(this);
		   					setStatus(PlaylistStatus.FRESH);
		   				}
					}
   				}
   				catch(FileNotFoundException e)
   				{
   					// FileNotFoundException is caught before IOException because it is a subclass
   					// of it.
   					setStatus(PlaylistStatus.NOT_FOUND);
   				}
   				catch(IOException e)
				{
   					e.printStackTrace();
   					setStatus(PlaylistStatus.ERROR_LOADING);
				}
   			}
	       		
   			return result;
		}


		/**
		 * A null or empty filename or a null playlist skips the save and goes straight to
		 * ERROR_SAVING plus an error broadcast.
		 */
		private void savePlaylist(Playlist playlist, String filename)
		{
   			boolean success = false;

			if (playlist != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				
				playlistFile = new Playlist.PlaylistFile(playlist);
	   			if (playlistFile != null)
	   			{
	   				try
	   				{
			      		playlistFile.save(this, filename);
	   					// success is set only when save returns without throwing, so any
	   					// IOException leads to the ERROR_SAVING branch below.
	   					success = true;
						setStatus(PlaylistStatus.SAVED);

						// Notify that the playlist has been saved

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
	   				}
	   				catch(IOException e)
	   				{
	   					e.printStackTrace();
	   				}
	   			}
			}

			if (!success)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	   	
		/**
		 * The field is updated first, then the status is persisted with commit, which writes
		 * synchronously on the worker thread before the method returns.
		 */
		private void setStatus(PlaylistStatus val)
		{
			status = val;
			
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putString("STATUS", val.name());
					editor.commit();
				}
			}
		}

		
		/**
		 * The broadcast carries the current status, so callers set the status before calling this.
		 */
		private void broadcastError(String filename, String playlistId)
		{
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
			if (filename != null)
				broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
			if (playlistId != null)
				broadcastIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", playlistId);

			sendBroadcast(broadcastIntent);
		}
		

	// Static accessors
		
		static boolean isExpanding(ContextWrapper context)
		{
			return (getStatus(context) == PlaylistStatus.EXPANDING);
		}

		
		/**
		 * Like the other static queries, this reads the persisted status rather than the field, so
		 * it works without a service instance.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = getStatus(context);
			
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}


		static boolean isSavingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = getStatus(context);
			
			return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}



	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() 
	{
		// A file operation still running or pending is marked cancelled unless a save is in
		// progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}


	@Override
    protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            // The status is set to LOADING before the filename is checked, so an empty filename
            // moves it straight to ERROR_LOADING.
            if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.LOAD".equals(action)) 
            {
   				setStatus(PlaylistStatus.LOADING);
   				
            	final String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
            	// The default maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, or one day.
            	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
               	if (filename != null && !"".equals(filename))
               	{
	       			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	       			// Check whether user has cancelled

	       			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
	           		{
	       				// Cancellation is checked before success, so a cancelled load reports
	       				// CANCELLED_LOADING even if a playlist came back.
	       				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	           		}
	       			else if (playlist != null) // Success
	      			{
	       				if (playlist != null)
		       			{
		       				Intent broadcast = new Intent();
		       				broadcast.setAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_LOADED");
		       				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		       				
		       				// The playlist is stored before the broadcast is sent, so receivers
		       				// can read it through getLoadedPlaylist.
		       				setLoadedPlaylist(playlist);
		       				broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);
		       				
		   	    			sendBroadcast(broadcast);
		       			}
	      			}
	    			else // Not loaded
	    			{
	    				Intent broadcast = new Intent();
	    				broadcast.setAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
	    				// ERROR_LOADING, or LOADING if the load was cancelled or failed.
	    				broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS", status.name());
	    				broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", filename);

	    				sendBroadcast(broadcast);
	    			}
               	}
               	else
	            {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	            }
            }
            else if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.EXPAND".equals(action)) 
            {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				
				Playlist templatePlaylist = getLoadedPlaylist();
				Playlist resultPlaylist = null;
				
				if (templatePlaylist != null)
				{
					playlistId = templatePlaylist.id;
					
	    			int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
	    			// An empty filename turns off saving; a null filename passes this test, and
	    			// savePlaylist then reports ERROR_SAVING.
	    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	    			// Check whether user has cancelled
	    			
	    			if (cancelled)
	    			{
	    				// A cancel that arrived before expansion began stops here and returns
	    				// without building anything.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, templatePlaylist.id);
	    				return;
	    			}
	    			else if (templatePlaylist != null)
	    			{
			    		Resources res = getResources();
	    				if (res != null)
	    				{
	    					expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
	    					if (expander != null)
	    					{
	    		    			// The four resource arrays are passed together to expand, which
	    		    			// builds the playlist entries from them.
	    		    			String[] files = res.getStringArray(filesResId);
	    		    			String[] titles = res.getStringArray(titlesResId);
	    		    			String[] descriptions = res.getStringArray(descriptionsResId);
	    		    			String[] trackTypes = res.getStringArray(trackTypesResId);
	    		    			
	    		    			// Set properties of expander copied from template playlist

	    		    			expander.author = templatePlaylist.author;
	    		    			expander.category = templatePlaylist.category;
	    		    			expander.description = templatePlaylist.description;
	    		    			expander.imageUrl = templatePlaylist.imageUrl;
	    		    			
	    		    			// Expand the playlist stubs
	    		    			
	    		    			resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    		    		}
	    				}
	    			}
	    			
		   			// A cancel from onStartCommand during expansion is checked first, so it wins
		   			// over a built result.
		   			if (expander != null && expander.isCancelled())
   					{
	   					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
   					}
	    			else if (resultPlaylist != null) // Success
	    			{
	    				setStatus(PlaylistStatus.EXPANDED);

	    				if (resultPlaylist != null)
	        			{
	        				Intent broadcast = new Intent();
	        				broadcast.setAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	           				// The expanded playlist replaces the template, so a later SAVE intent
	           				// writes the expanded version.
	           				setLoadedPlaylist(resultPlaylist);
	            			broadcast.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);

	            			sendBroadcast(broadcast);
	        			}   

	    				// Saving happens after the EXPANDED broadcast, so the status then moves on
	    				// to SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding)
	    	    		{
	    	       			savePlaylist(resultPlaylist, filename);
	    	    		}
	    			}
					else // Expansion failed
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
					}
				}
				else // No template playlist was loaded
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
				}
            }
            else if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.SAVE".equals(action))
            {
            	// SAVE writes the playlist currently held in loadedPlaylist; savePlaylist sets
            	// SAVING again only when its arguments are valid.
            	setStatus(PlaylistStatus.SAVING);

            	final Playlist playlist = getLoadedPlaylist();
            	final String filename = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME");
           		savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }


    /**
     * IntentService handles intents one at a time, so a CANCEL that waited for onHandleIntent
     * would only run after the current job ended. Checking it here, on the main thread before it
     * is queued, lets it take effect at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Check whether service was started with a cancel intent

    	if (intent != null)
    	{
	    	String action = intent.getAction();
	    	
	    	if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		cancelled = true;
	    		
	    		if (playlistFile != null)
	    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    		
	    		if (expander != null)
	    			expander.cancel();
	    		
	    		// stopSelf leads to onDestroy, which repeats the cancellation checks on the file
	    		// and expander.
	    		stopSelf();
	    	}
    	}
    	
         // The CANCEL intent is still queued here; its branch in onHandleIntent does nothing.
         return super.onStartCommand(intent, flags, startId);
     }

}
