/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action, and answers each request with a broadcast whose extras
 * carry the filename, playlist id or status name. Every step records its PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static getStatus, isLoading, isExpanding
 * and isSaving helpers can read progress from any component. The loaded or expanded playlist is
 * kept in a static field that other code reads through getCurrentPlaylist, and an expand request
 * works on whatever playlist a previous load or expand left there. Cancel requests are handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active file or expander so
 * the running worker sees the cancel.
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

public class Radio27604_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with all callers in the process;
	 * here it is set only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistFile fileStorage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and checked by the worker after each step; it is
	 * never reset within this instance.
	 */
	private volatile boolean cancelled;



	public Radio27604_PlaylistManager()
	{
		super("Radio27604_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to run, while a pending or running load and a running
		// expansion are cancelled, so work does not go on after the service is gone.
		if (status != PlaylistStatus.SAVING && fileStorage != null)
			if (fileStorage.isPending() || fileStorage.isRunning())
				fileStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours (86,400,000 ms); a value of zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // 24h
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from either the flag or the helpers' own state wins over a result,
					// so a playlist that finishes loading just as the cancel arrives is dropped.
					if (cancelled || (fileStorage != null && fileStorage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so that receivers calling
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					// Kept so that error broadcasts can still name the playlist when expansion
					// fails.
					final String playlistID = playlist.id;
					// Each id must name a string-array resource; the default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist later reports
					// ERROR_SAVING for it.
					final boolean savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field rather than a local so onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesArrayId);
								final String[] titles = res.getStringArray(titlesArrayId);
								final String[] descriptions = res.getStringArray(descriptionsArrayId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayId);

								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before the file is written.
						if (savePlaylist)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent gets a
			// queued intent only after earlier ones finish, so a cancel can stop the request now
			// running.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileStorage != null)
					fileStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		fileStorage = new Playlist.PlaylistFile();
		if (fileStorage != null)
			try
			{
				// Taken before the load so that time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				fileStorage.load(this, filename);
				// A cancelled or failed load returns null without changing the status, which stays
				// LOADING.
				if (fileStorage.isCancelled() || fileStorage.hasFailed())
					;
				else
				{
					final long age = now - fileStorage.timestamp;
					// Example: a file saved 25 hours ago has an age of 90,000,000 ms, over the
					// 86,400,000 default, so it is STALE and null is returned; a timestamp later
					// than now gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis))
					{
						playlist = fileStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass, so a missing file reports NOT_FOUND instead of a general load
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so a cancel request reaches this save; onDestroy leaves it alone
			// while the status is SAVING.
			fileStorage = new Playlist.PlaylistFile(playlist);
			if (fileStorage != null)
				try
				{
					fileStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	private void setStatus(PlaylistStatus s)
	{
		status = s;
		// The preferences name must match the one read in getStatus.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			s = PlaylistStatus.valueOf(statusName);
		}
		return s;
	}

	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistID)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell causes apart, for
		// example ERROR_SAVING versus CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);
	}

	private static final String ACTION_LOAD = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.CANCEL";
	/**
	 * The public extras and broadcast actions are the contract shared with the code that sends
	 * requests and receives results.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app216071.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.ERROR";
}
