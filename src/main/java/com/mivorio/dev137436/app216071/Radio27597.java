/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, plays them through a bound
 * AudioService, keeps offline copies through a bound AudioCacheService, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, or view its details. The playlist is
 * either built in place from resource arrays or comes from Radio27597_PlaylistManager, which
 * loads, expands and saves it in the background and reports back through broadcasts that
 * PlaylistManagerReceiver handles. Playback changes reach the screen through AudioServiceReceiver
 * broadcasts and a once-a-second position updater. CacheRefreshTask brings each row's cache record
 * in line with the player and with the files on disk. onStart binds both services and registers
 * the four receivers, and onStop unbinds and unregisters them, so the service fields can be null
 * and most methods check for that.
 */
package com.mivorio.dev137436.app216071;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app216071.AudioService.PlaybackState;
import com.mivorio.dev137436.app216071.CacheItem.CacheState;
import com.mivorio.dev137436.app216071.Playlist.AdvanceReason;
import com.mivorio.dev137436.app216071.Playlist.ExpandMode;
import com.mivorio.dev137436.app216071.Playlist.PlaybackOrder;
import com.mivorio.dev137436.app216071.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app216071.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Radio27597 extends MivorioActivity implements View.OnClickListener,
																	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this screen; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	private int toolbarSwatchColor;
	private String statusText;
	int defaultColor = -1;

	/**
	 * Set when a bind to AudioService has been requested and cleared in onStop, so onStart and
	 * playTrack don't bind again while the first connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; startCacheRefresh waits
	 * for this flag and cacheBound.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private View trackInfoView;

	/**
	 * The menu group (1 ringtone, 2 notification, 3 alarm) and the row index waiting on a
	 * permission or settings grant. A value of -1 in either means nothing is pending, and both are
	 * reset together whenever a request ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayMode.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;


	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * The cache pass now running, if any; starting a new pass cancels it, and onStop cancels and
	 * drops it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Contents of the track info dialog (id 2). They are filled by showTrackInfo or by the
	 * LoadCallback in onPrepareDialog, written out in onSaveInstanceState and read by
	 * bindTrackInfo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while the progress dialog (id 3) shows; it is saved as
	 * a parcelable so a recreated screen can fetch it again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The fetch task behind the progress dialog; it is cancelled when that dialog is cancelled or
	 * the activity is destroyed.
	 */
	Cancellable trackInfoTask;
	/**
	 * The stream URI last recorded as having an unreadable status page; hasNewHtml compares
	 * against it. It is volatile so a value written off the main thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int themeColor = -1 ^ (1 << 29);
	private int accentColor = -1 ^ (1 << 29);

	/**
	 * When set, the first track plays as soon as the service or the list is ready;
	 * onServiceConnected and updateList clear it once they act on it.
	 */
	private boolean pendingAutoPlay;
	private boolean configChanging;
	/**
	 * These flags gate the context menu entries; each is checked both when the menu is built and
	 * when an entry is chosen.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True while the track info dialog is up, and cleared by its OK button or by cancelling it;
	 * bindTrackInfo does nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the list needs Radio27597_PlaylistManager. It decides between loading or expanding
	 * in the background and building the list in place, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	private boolean blinkVisible = false;
	/**
	 * Set when the refresh spinner should run but the menu item doesn't exist yet;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; without it the item is removed.
	 */
	private boolean needRefresh;

	// Layout code

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Created with the activity on the main thread; it carries track info results from task
	 * callbacks over to the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh is
	 * false.
	 */
	private MenuItem refreshMenuItem;
	private int displayRotation = -1;

	// Playlist
	private Playlist playlist;
	private CacheStore cacheEntry;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toggles the visibility of the current time while playback is paused.
	private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the clock between visible and hidden. blinkVisible starts false, so
			// the first run hides the clock, and every caller that stops the blink sets the clock
			// visible again.
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Connection to AudioService; the binder is a ServiceBinder, and its serviceRef yields the
	 * service instance.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder iservice) {
			ServiceBinder binder = (ServiceBinder) iservice;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			// Switch on the pausing-indicator, if needed.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Three cases. If the service has no playlist, it is given ours. If it holds a
				// matching playlist, this screen takes the service's instance so both sides share
				// one object. If it plays another playlist, that playlist is left alone.
				Playlist temp = audioService.getPlaylist();
				if (temp == null || temp.size() == 0) {
					// The audio service didn't have a playlist. Set it the one we have.
					audioService.setPlaylist(playlist);
					// The same value 3 goes out as the PLAYER_TYPE extra in onClick and onStart.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (playlist.matches(temp)) {
					// Use the audio service's instance of our playlist.
					playlist = temp;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the shared instance so the rows read the same
					// object the service plays from.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(temp);
					}
				}

				// A queued auto-play waits for this binding; it starts track 0 and is then
				// consumed.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// A cache pass needs both bindings, so this call covers the case where the cache
			// service connected first.
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Turns audio service broadcasts into UI updates. Every action is ignored unless the service
	 * is playing this screen's playlist, and that check also covers a null audioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {

					String stateString = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
					// An extra that is missing or names no PlaybackState is ignored.
					PlaybackState newState = PlaybackState.named(stateString);
					if (newState == null) {
						return;
					}

					switch (newState) {
						// A new track is starting: show its title and the pause button, end any
						// pause blink, and reset the seek bar and the clock.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentText != null) {
								blinkHandler.stop();
								timeCurrentText.setVisibility(View.VISIBLE);
							}

							// Indicate that we're starting fresh.
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Stopped:
							// The SeekBar might not be inflated at this point.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && timeCurrentText != null) {
								blinkHandler.stop();
								timeCurrentText.setVisibility(View.VISIBLE);
							}

							// statusText holds the last text set as the title; only a real title
							// is blanked, so the no_track text stays on screen.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// updateNowPlayingUi also restarts the once-a-second position updater.
						case Playing:
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentText != null) {
								blinkHandler.stop();
								timeCurrentText.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);

							// Switch on the pausing-indicator, if needed.
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;

						default:
							break;
					}
					// The rows show play state from the cache records, so each state change
					// triggers a new cache pass before the list redraws.
					startCacheRefresh();

					// Update the item's state indicator.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {

					// On every tick the seek bar's range is reset from the service's duration
					// before the position is applied; without a seek bar only the clock moves.
					// audioService can't be null here because of the playlist check above.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
						seekBar.setMax(audioService.getDuration());
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");

					// Show the text we were given, unless the player has stopped while a track title is shown.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);

				} else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {

					// Only ERROR reaches this branch, because TRACK_CHANGED fails the first test;
					// a non-null message replaces the title text.
					String msg = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Redraws the list on every cache broadcast and, when a finished download carries AUTOPLAY,
	 * plays that download's row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// A finished "download and play" plays its row.
			if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
					&& intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false) && playlist != null) {
				// The row is found by the FROM_URI extra; if that URI gives an index that fails
				// isValidIndex, nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
				if (playlist.isValidIndex(index)) {
					playTrack(index);
				}
			}
		}
	}


	/**
	 * Connection to AudioCacheService; on connect it points the service at this screen's cache
	 * file before running the first cache pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder iservice) {

			ServiceBinder binder = (ServiceBinder) iservice;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("Radio27597_cache.dat");
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheEntry = null;
		}
	};

	/**
	 * True only when the service and the playlist both exist and the service's playlist matches
	 * ours; most updates driven by the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Maps playlist manager broadcasts to screen updates. LOADED applies the loaded list and saves
	 * it, NOT_LOADED falls back to expanding from the resources, and EXPANDED applies the new list
	 * and stops the spinner. An ERROR that carries ERROR_EXPANDING also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				applyLoadedOrExpandedPlaylist(true);

			} else if ("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from the track resources.
				refreshPlaylist();

			} else if ("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				applyLoadedOrExpandedPlaylist(false);

				hideRefreshItem();

			} else if (!"com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum valueOf throws IllegalArgumentException for a STATUS string that names no
				// PlaylistStatus constant.
				String episodeStatusStr = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
				if (episodeStatusStr != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(episodeStatusStr);

					switch (playlistStatus) {

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * Takes the playlist the manager holds statically and installs it as this screen's list, in
	 * the service and in the adapter. loaded is true for a LOADED broadcast and false for
	 * EXPANDED.
	 */
	private void applyLoadedOrExpandedPlaylist(boolean loaded) {
		// This is computed before the playlist field is replaced, so it compares the service's
		// list with the old one; a service that has no playlist also counts as true.
		boolean audioServiceHadPlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

		RepeatMode repeatMode = RepeatMode.OFF;
		PlaybackOrder order = getPlayOrder();

		Playlist playlistFromManager = Radio27597_PlaylistManager.getCurrentPlaylist();
		// If the manager holds no playlist, nothing is applied and the screen keeps what it shows.
		if (playlistFromManager == null) {
			return;
		}
		playlist = playlistFromManager;

		// Repeat is reset to OFF on each apply, while the shuffle order carries over from
		// getPlayOrder, which read the list before the field changed.
		playlist.repeatMode = repeatMode;
		playlist.playbackOrder = order;

		adoptPlaylist(playlist);

		// Update the UI.
		updateList();

		// Only a loaded list is saved back here; refreshPlaylist's expand request already asks the
		// manager to save after expanding.
		if (loaded) {
			savePlaylist();
		}

		// The audio service was playing our playlist, but it had a different instance.
		if (audioServiceHadPlaylist) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}

		if (loaded) {
			updateNowPlayingUi();

			// Switch on the pausing-indicator, if needed.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
		}
	}

	// Carries the audio service's current track and state over to a newly loaded playlist.
	private void adoptPlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service holds a different object, its current track is looked up in the
				// new list. The service's current index is tried first; if that index is -1 or
				// points at another item, the service's current item is searched for, first as an
				// item and then by its URI. Example: the service's index is 2, but it is playing
				// the item stored at position 5 of the new list, so index becomes 5.
				if (!current.isSameAs(playlist)) {
					if (!current.matches(newPlaylist)) {
						// A service playing an unrelated playlist keeps it untouched.
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The play state is copied in both cases, so the list's row indicators agree with
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is passed through as the
	 * allowed age of the saved file.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent processShowIntent = new Intent("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.LOAD",
				null, this, Radio27597_PlaylistManager.class);
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27597_playlist.json");
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(processShowIntent);
	}

	/**
	 * Shows stream info for item in the track info dialog. The work is posted to uiHandler, so
	 * this can be called from a task callback off the main thread. The task fields are cleared
	 * first, so a later cancel finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					// The progress dialog (id 3) is dropped before the info dialog (id 2) is
					// shown.
					removeDialog(3);

					// ResolvedTrack.empty() stands for no data; in that case only the title and
					// the description are shown.
					if (info != null && info != ResolvedTrack.empty()) {

						String lineEnd = System.getProperty("line.separator");

						// With a description, the title becomes the track title, a blank line and
						// then the description; for example, "News" and "Hourly" give "News", an
						// empty line, then "Hourly".
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineEnd + lineEnd + info.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds one line per statistic, joined by the line separator: online
						// status, current and unique listeners, peak, maximum and bitrate.
						String statusString = info.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						String listenersOutput = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakListenersOutput = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListenersOutput = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateOutput = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = statusString + lineEnd + listenersOutput + lineEnd + peakListenersOutput +
								lineEnd + maxListenersOutput + lineEnd + bitrateOutput;

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top of its scroll view.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// For id 2, onPrepareDialog calls bindTrackInfo, which reads the fields set
					// above.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL other than the one recorded in lastBadHtml; onPrepareDialog uses it
	 * to skip fetching a stream page already found unreadable.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Background pass that brings each row's cache record in line with the disk and the player.
	 * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
	 * The activity field must be set before execute is called.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Radio27597 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {

			boolean refreshNeeded = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepFiles = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in, so no row
					// counts as the current track.
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;

							boolean currentlyPlayingTrack = listItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A downloaded record is kept only when caching is enabled and the
								// file at its stored path exists. With caching disabled, every
								// downloaded record is cleared.
								if (cacheItem.downloaded) {
									boolean hadCompleteFileOnDisk = keepFiles && activity.audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.audioCacheService.getString(uri)).exists();
									if (!hadCompleteFileOnDisk) {

										// The cached file no longer exists. Update the cache record.
										activity.audioCacheService.setBoolean(uri, false);
										refreshNeeded = true;
									}
								}

								// Start a download for items in the QUEUED state.
								CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading, except
								// live streams and items that aren't downloadable.
								if (autoDownload && state == CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService.download(listItem.uri, false, false);
									}

								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {

									// Only the track being played keeps a playing or streaming state.
									if (!playingThisPlaylist || !currentlyPlayingTrack) {
										activity.audioCacheService.setType(uri, CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}

							// The current row is then marked STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused. When the service is
							// neither playing nor paused, the row's state is left as it was.
							if (playingThisPlaylist && currentlyPlayingTrack) {

								// Indicate the current state of our playing track.
								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setType(uri, CacheState.STREAMING);
										refreshNeeded = true;
									} else {
										activity.audioCacheService.setType(uri, CacheState.PLAYING);
										refreshNeeded = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setType(uri, CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}

				} else { //  no audio service

					// Make sure any local cache files still exist.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean hadCompleteFileOnDisk = keepFiles && activity.audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.audioCacheService.getString(uri)).exists();
									if (!hadCompleteFileOnDisk) {

										// The cached file no longer exists. Update the cache record.
										activity.audioCacheService.setBoolean(uri, false);
										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			// The Boolean result tells onPostExecute whether to redraw.
			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean refresh = (Boolean)result;
			// A cancelled pass never redraws; the newer pass that replaced it decides.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs the cache pass once both services are bound and the playlist is there, cancelling a
	 * pass still running.
	 */
	private void startCacheRefresh() {
		if (serviceBound && cacheBound && playlist != null) {
			if (cacheRefreshTask != null) {
				// cancel(true) may interrupt the old pass; its loops also check isCancelled
				// between rows.
				cacheRefreshTask.cancel(true);
			}
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = this;
			cacheRefreshTask.execute();
		}
	}

	@Override
	public void onClick(View widget) {
		// Handles the transport buttons and the shuffle and repeat indicators by view id.
		if (widget != null) {
			int id = widget.getId();
			if (id == R.id.play) {

				if (audioService != null) {
					// Pass in the audio service's reference to the same Playlist object.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play intent carries the list's current index, or 0 when there is no
					// list.
					intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventName = getEventName();
					String eventActivityName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go through the service;
				// otherwise only the list's cursor moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					// Update the item's state indicator.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);

					// Update the item's state indicator.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}  else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL goes to SHUFFLE, and any other order goes to
				// SEQUENTIAL.
				PlaybackOrder mode = getPlayOrder();
				if (mode == PlaybackOrder.SEQUENTIAL) {
					setPlayOrder(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
				// starts from OFF.
				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(mode) {

					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the order to this screen's list and to the service's list, which can be different
	 * objects. It then stores the order's name under PLAYLIST_MODE and shows the message unless it
	 * is null or empty.
	 */
	private void setPlayOrder(PlaybackOrder order, String message) {
		if(playlist != null) {
			playlist.playbackOrder = order;
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioServicePlaylist != null) {
			audioServicePlaylist.playbackOrder = order;
		}
		SharedPreferences appPrefs = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Takes the order from this screen's playlist first, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private PlaybackOrder getPlayOrder() {
		PlaybackOrder order = null;
		if(order == null) {
			if(playlist != null) {
				order = playlist.playbackOrder;
			} else if(audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Sets repeat on the service and on this list, stores the mode's name under REPEAT_MODE, and
	 * shows the message unless it is null or empty.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences appPrefs = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Builds the share text for a track. Its title is followed by whichever of artist, album and
	 * year are present, in parentheses, and a stream adds its URI; with no title, the URI alone is
	 * used. Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
	 * which is then wrapped in the listening_to string.
	 */
	private String describeItem(final AudioItem item) {

		String description = "";
		if (item != null) {
			description = item.title;
			if (description == null || description.length() <= 0) {
				String temp = item.uri;
				description = temp != null && temp.length() > 0 ? item.uri : "";

			} else {	// If we have a title.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}

					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}

					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Stream entries append their URI after a space, so the shared text carries the
				// stream address.
				if (item.isStream()) {

					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Shows pause instead of play only when the argument is true and the service is playing this
	 * list. The buttons are looked up lazily because the controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean notifyIfTurnedOff) {
		boolean isPlaying = false;
		if (notifyIfTurnedOff && isPlayingThisPlaylist()) {
			isPlaying = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A color of -1 means the toolbar theme's text color is used. The accent is derived from the
	 * theme, or equals that color when there is no toolbar theme. The color tints the play, pause
	 * and stop icons and colors the title and clock text.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(themeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(themeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The lower-cased type name plus "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27597_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the settings screen opened by requestWriteSettingsPermission. On
		// return, a granted write permission resumes the pending action; otherwise the pending
		// pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && (pendingTrackIndex != -1)) {
					saveTrackWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Below Android 6.0, writing system settings needs no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share action is pinned to the toolbar when enabled, and the refresh item is kept
		// only when needRefresh is set; a spinner requested before the menu existed starts here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the menu types passed by saveTrackWithPermission: 1 ringtone, 2
		// notification, 3 alarm. A grant applies the sound to pendingTrackIndex, and in every case
		// the pending pair is cleared afterwards.
		switch (requestCode) {

			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case 2: {

				// If they granted this permission, use it right away.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case 3: {

				// If they granted this permission, use it right away.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refreshes the title, clock and buttons from the service, and only while it plays this list.
	 * The title is set only when trackTitleText is null, which playTrack and onStop force; a
	 * position of -1 shows 0:00.
	 */
	void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getTitle());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				// Restart our position updater.
				if (audioService.isPlaying() && timeCurrentText!= null) {
					// Starts the position updater one second later; it keeps rescheduling itself
					// while the service plays.
					timeCurrentText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run sets the seek bar's range and position from the service, shows the time, and
	 * reposts itself after 1000 ms while playing. Without a seek bar, it updates only the clock
	 * and posts on timeCurrentText.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Restart our position updater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					// Restart our position updater.
					if (audioService.isPlaying()) {
						timeCurrentText.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks up the clock view on first use; if the controls aren't inflated yet, the text is
	 * dropped.
	 */
	private void setTimeText(final String timeText) {

		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}

	private void setTrackTitle(final String text) {
		// statusText keeps the text even when the view is missing, so it survives in the saved
		// state.
		statusText = text;

		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Makes index current, hands the shared list to the service, and sends a play intent for that
	 * index. The item is read from the adapter; if the adapter returns none, nothing plays, though
	 * the list's current index is still set.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {

			// Pass in the audio service's reference to the same Playlist object.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the stored title view makes updateNowPlayingUi set the new title.
			trackTitleText = null;

			// Without a binding, the play intent itself is used to bind, and onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName = "";

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;

	}

	/**
	 * Sends the row at index to SetRingtoneService as the given sound type. It first checks, in
	 * order, that external storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and, for a ringtone, that the device has phone service. Each failed check
	 * shows its own toast.
	 */
	private void setAudioAs(int index, int ringtoneType) {

		boolean externalReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalReady) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Radio27597.this, getString(R.string.unable_to_set_live_stream,
								getTypeName(ringtoneType)),  Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio27597.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio27597.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio27597.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(Radio27597.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(Radio27597.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the control bar, wires up the buttons, sets up the list,
		// restores saved dialog and menu state, and then obtains the playlist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio27597_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id set in the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Improve performance by not changing the layout size when its contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getDefaultColor(this);
		}

		boolean restoringFromTrackInfo = false;
		// These keys match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringFromTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress at save time also counts as restoring the info dialog.
			restoringFromTrackInfo = pendingTrackItem != null ? true : restoringFromTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;
		// When the manager isn't busy, an expandable list is loaded from its saved file with a
		// maximum age of one day (86,400,000 ms), or a maximum age of 0 while the info dialog is
		// being restored. A list that isn't expandable is built in place from the resource arrays.
		// When the manager is busy, its broadcast delivers the list later.
		if (!Radio27597_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio27597_track_types, R.array.Radio27597_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoringFromTrackInfo) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);

			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Radio27597/radio_playlist_216071_137436_27597";
				PlaylistExpander withTracks = expander.withTracks(this, R.array.Radio27597_track_files, R.array.Radio27597_track_titles,
					R.array.Radio27597_track_descriptions, R.array.Radio27597_track_types);
				withTracks.expandMode = ExpandMode.AUTOMATIC;
				withTracks.playbackOrder = getPlayOrder();
				withTracks.repeatMode = RepeatMode.OFF;
				withTracks.ownerClass = getClass().getName();

				playlist = withTracks.build();
				updateList();
			}

		} else {

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio27597_track_types, R.array.Radio27597_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion still in progress keeps the refresh spinner running.
			if (Radio27597_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// The volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the text color from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * Shows the playlist in the list, creating the adapter on first use. It then scrolls to the
	 * row saved by savePosition, handles a queued auto-play, and starts a cache pass.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio27597));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position.
			SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
			if (myPrefs != null) {
				int index = myPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !playingThisPlaylist): track 0
				// starts when the service is stopped, or when it is paused on another list. The
				// request is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
		startCacheRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running is cancelled, and the references to it are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The entries come from onItemContextMenu: the group id selects the action and the item id
		// is the row index.
		boolean handled = false;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: { // ringtone
					if (canSetRingtone) {
						// Setting a sound first needs write-settings access. Without it, the
						// settings screen is offered and onActivityResult resumes the action.
						if (canWriteSettings()) {
							saveTrackWithPermission(1, index);

						// Request write settings permission.
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					handled = true;
				} break;

				case 2: { // notification sound
					if (canSetNotificationSound) {
						if (canWriteSettings()) {

							// Try it immediately.
							saveTrackWithPermission(2, index);

						// Request write settings permission.
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					handled = true;

				} break;

				case 3: { // alarm sound
					if (canSetAlarmSound) {
						if (canWriteSettings()) {

							// Try it immediately.
							saveTrackWithPermission(3, index);

						// Request write settings permission.
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					handled = true;

				} break;

				case 4: { // share

					if (canShare) {
						Intent iShare = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String description = describeItem(item1);

								if (description.length() == 0) {
									String sortSuffix = AppInfo.getAppName(this, defaultColor);
									description = getString(R.string.listening_to, sortSuffix);
								}

								iShare = new Intent(android.content.Intent.ACTION_SEND);
								iShare.setType("text/plain");
								iShare.putExtra(android.content.Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (iShare != null) {
							startActivity(iShare);
						}
					}
					handled = true;

				} break;

				// Remembers the row and opens the progress dialog (id 3); onPrepareDialog then
				// starts the fetch.
				case 6: { // track info
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.type.isLiveStream();
							pendingTrackItem = item1;
							showDialog(3);
						}
					}
					handled = true;
				} break;

				// Download and play. A bound cache service downloads directly; otherwise a
				// DOWNLOAD intent with AUTOPLAY true is sent, and AudioCacheServiceReceiver plays
				// the row when a DOWNLOADED broadcast carries AUTOPLAY.
				case 11: { // queue
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, true);

							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
								startService(intent);
							}
							String eventName = getEventName();
							String eventActivityName = getActivityTitleForAnalytics();
						}
					}
					handled = true;

				} break;

				// A plain download takes the same two paths as group 11, with AUTOPLAY false.
				case 12: { // download
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;

				} break;

				// Cancelling needs a bound cache service; without one, nothing happens.
				case 13: { // cancel caching
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								audioCacheService.cancelDownload(item1.uri);

							}
						}
					}
					handled = true;

				} break;

				case 14: { // play
					playTrack(index);
					String eventName = getEventName();
					String eventActivityName = getActivityTitleForAnalytics();
					handled = true;

				} break;

				case 15: { // play cached
					playTrack(index);
					String eventName = getEventName();
					String eventActivityName = getActivityTitleForAnalytics();
					handled = true;

				} break;

				// Pause, and stop below, act only when the row is the current track of the list
				// the service is playing.
				case 16: { // pause

					boolean needToStop = false;
					if (audioService != null) {
						needToStop = playlist != null && playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
					}
					if (needToStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Use the player service to pause.
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;

				} break;

				case 17: { // stop

					boolean needToStop = false;
					if (audioService != null) {
						needToStop = playlist != null && playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);
					}
					if (needToStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Use the player service to stop the playback.
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;

				} break;

				// When the row is the one playing, the player is released first; the row's cache
				// record is then reset with setInt(uri, 0). With no cache service and a row that
				// isn't playing, nothing changes.
				case 18: { // reset cache state

					if (audioService != null && playlist != null) {
						boolean needsReset = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Make sure the player service has really stopped the playback.
							audioService.releasePlayer();

							if (audioCacheService != null) {
								audioCacheService.setInt(playlist.getItemUri(index), 0);
							}
							needsReset = true;

						} else if (audioCacheService != null) {
							audioCacheService.setInt(playlist.getItemUri(index), 0);
							needsReset = true;
						}

						if (needsReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;

				} break;

				// Deletes through the bound service, or with a DELETE intent when unbound.
				case 19: { // delete cached file
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {

							// Notify the service to delete the cached file.
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(item1.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					handled = true;
				} break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			// An item id of -1 carries no row, so it goes to the superclass.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Refresh saves the scroll position first, because updateList scrolls the rebuilt list
		// back to that row.
		if (itemId == R.id.refresh) {
			savePosition();
			refreshPlaylist();
			String eventName = getEventName();
			String eventActivityName = getActivityTitleForAnalytics();

			handled = true;

		} else if (itemId == R.id.shuffle_mode_on) {
			setPlayOrder(PlaybackOrder.SHUFFLE, null);

		} else if (itemId == R.id.shuffle_mode_off) {
			setPlayOrder(PlaybackOrder.SEQUENTIAL, null);

		} else if (itemId == R.id.repeat_mode_off) {
			// The repeat items act only when a playlist exists; otherwise the superclass gets
			// them.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}

		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		} else if (itemId == R.id.share) {

			// The share text comes from the service's track when it has one, skipping the no_track
			// title and adding a stream's URI. Otherwise it comes from the list's current item,
			// and if it is still empty, from listening_to with the app name.
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String temp = audioService.getTitle();
				description = temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)) ?
						getString(R.string.listening_to, temp) : "";

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isStream()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item1.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1){
				description = describeItem(playlist.getCurrentItem());
			}

			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}

			Intent iShare = new Intent(android.content.Intent.ACTION_SEND);
			iShare.setType("text/plain");
			iShare.putExtra(android.content.Intent.EXTRA_TEXT, description);
			startActivity(iShare);
			handled = true;

		} else if (itemId == R.id.goto_current_track) {

			// There is no current track in this collection.
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;

		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts a SAVE of Radio27597_playlist.json; the list is placed in the manager's static slot
	 * before the service starts.
	 */
	private void savePlaylist() {
		Intent processShowIntent = new Intent("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.SAVE",
				null, this, Radio27597_PlaylistManager.class);
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27597_playlist.json");

		// Save the playlist in the static reference.
		Radio27597_PlaylistManager.setCurrentPlaylist(playlist);
		startService(processShowIntent);
	}

	/**
	 * Creates the two dialogs: id 3 is an indeterminate progress dialog shown while track info is
	 * fetched, and id 2 is the info dialog built on trackInfoView. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {

			case 3: { // getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface dialogInt) {
						// Cancelling the progress dialog also cancels the fetch and removes the
						// dialog, so it is built fresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			} break;

			case 2: { // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both ways of dismissing clear showingTrackInfo, so a recreated screen
						// doesn't reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(final DialogInterface arg0) {
						showingTrackInfo = false;
					}
				})
				.create();

			} break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Id 2 fills the info views; id 3 starts the fetch for pendingTrackItem.
		if (id == 2) {
			bindTrackInfo();
		} else if (id == 3) {

			final AudioItem temp = pendingTrackItem;
			if (temp != null) {
				// A live stream's status page is fetched through RemoteTrackInfoTask, unless its
				// URI is the one recorded as unreadable; in that case the bare info shows at once.
				if (temp.type.isLiveStream()) {
					if (hasNewHtml(temp.uri)) {
						pendingTrackItem = temp;
						// Shows the result, and remembers a stream whose status page could not be read.
						RemoteTrackInfoTask.ResolveListener callback = new Radio27597$15(this, temp);

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { temp.uri });

					} else {
						showTrackInfo(temp, ResolvedTrack.empty());
					}

				} else {
					pendingTrackItem = temp;

					// Tag results for a file keep the item's own title when the tag has none, then
					// move to the UI thread to replace the progress dialog with the info dialog.
					LoadCallback callback = new LoadCallback() {

						@Override
						public final void onLoaded(final TrackInfo info) {
							final String title = info.title, artist = info.artist, album = info.album, year = info.year;
							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = title != null && title.length() > 0 ? title : temp.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = temp.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					};

					// Assets are opened from the playlist's folder when it has one; for example,
					// folder "music" and uri "a.mp3" open "music/a.mp3". An asset that fails to
					// open shows the info dialog with only the item's own fields.
					if (temp.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = temp.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(temp, ResolvedTrack.empty());
									}
								});
							}
						}

					} else {
						// Other items are read over HTTP from their URI.
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { temp.uri });
					}
				}

			} else { // no track

				// With no item, the progress dialog is simply removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Pushes the trackInfo fields into the track info dialog's views, while it shows.
	 */
	void bindTrackInfo() {
		if (showingTrackInfo) {
			if (trackInfoView != null) {

				TextView text1 = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text1 != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text1.setText(trackInfoTitle);
					} else {
						text1.setText(getString(R.string.track_has_no_title));
					}
				}


				// Artist, album, year, stream statistics and description each show a heading, a
				// divider and the text, or hide all three when the value is null or empty.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text1 = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text1 != null) {
						text1.setText(trackInfoArtist);
						text1.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text1 != null) {
						text1.setVisibility(View.GONE);
					}
				}


				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text1 = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text1 != null) {
						text1.setText(trackInfoAlbum);
						text1.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text1 != null) {
						text1.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text1 = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text1 != null) {
						text1.setText(trackInfoYear);
						text1.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text1 != null) {
						text1.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text1 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text1 != null) {
						text1.setText(trackInfoShoutcast);
						text1.setVisibility(View.VISIBLE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text1 != null) {
						text1.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text1 = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text1 != null) {
						text1.setText(trackInfoDescription);
						text1.setVisibility(View.VISIBLE);

						// Restoring the scroll offset is posted so it runs after the text is laid
						// out; trackInfoScrollY comes from the saved state, or is 0.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text1 != null) {
						text1.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable list checks the manager on restart. After an expansion the list is
		// expanded again, after a save it is reloaded with a one-day maximum age, and any other
		// status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio27597_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000; // The maximum age of a saved file in milliseconds.
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();
		configChanging = false;
	}

	/**
	 * Saves the first fully visible row (0 when there is none) under listIndex, along with the
	 * list's play state and current index, in this activity's private preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// Get the row index from the layout.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
			if (myPrefs != null) {
				SharedPreferences.Editor editor = myPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending; onCreate reads a missing key as null.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key isn't written and the restore reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View temp = trackInfoView.findViewById(R.id.scrollview);
			if (temp != null) {
				trackInfoScrollY = temp.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the service.
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind until onStop clears it.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while it is not yet bound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register our receiver that gets information from the service.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only if its field is null, which skips one already
			// registered; onStop unregisters each receiver and nulls its field.
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, iFilter);
		}

		// onStop drops the seek bar, so it is looked up again before the UI refresh.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio27597_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (timeCurrentText != null) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Release references to widgets that are no longer valid.
		trackTitleText = null;
		seekBar = null;

		// Stops the spinner and clears startProgressWhenReady.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch color of -1 means there is no swatch: the control bar keeps its background and
		// only the tint changes.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Places a playlist, built from an expander with this screen's id and order and repeat OFF, in
	 * the manager's static slot. It then asks the manager to expand it from the four resource
	 * arrays and save it to the JSON file; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent processShowIntent = new Intent("com.mivorio.dev137436.app216071.Radio27597.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio27597_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Radio27597/radio_playlist_216071_137436_27597";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.playbackOrder = getPlayOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Radio27597_PlaylistManager.setCurrentPlaylist(expander.build());

		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27597_track_files);
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27597_track_titles);
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27597_track_descriptions);
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27597_track_types);
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27597_playlist.json");
		processShowIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(processShowIntent);

		showRefreshItem();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it notes the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Receives the SetRingtoneService result and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Records the pending action, which needs WRITE_EXTERNAL_STORAGE. If that is granted, the
	 * sound is applied at once and the pending pair is cleared. If not, the permission is
	 * requested with menuType as the request code, after an explanation dialog when Android asks
	 * for one, and onRequestPermissionsResult finishes the job. Example: menuType 2 and index 4
	 * with the permission granted call setAudioAs(4, TYPE_NOTIFICATION).
	 */
	private void saveTrackWithPermission(int menuType, int index) {
		pendingPermissionType = menuType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// The permission is not granted, so request it.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user asynchronously.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							} break;

							case DialogInterface.BUTTON_POSITIVE: {
								// Prompt the user once explanation has been shown.
								ActivityCompat.requestPermissions(Radio27597.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							} break;

							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							} break;
						}
					}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});

			} else {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					menuType);

				//  result is in onRequestPermissionsResult().
			}

		} else {

			// Permission has already been granted.
			switch (menuType) {

				case 1:
					setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAs(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the pending action and offers the system's write-settings screen for this package;
	 * request code 50 routes the return to onActivityResult. Declining or cancelling clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int menuType, int index) {
		pendingPermissionType = menuType;
		pendingTrackIndex = index;

		// Show an explanation to the user asynchronously.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					} break;

					case DialogInterface.BUTTON_POSITIVE: {
						Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settings.setData(Uri.parse("package:" + "com.mivorio.dev137436.app216071"));
						startActivityForResult(settings, 50);
					}
					break;

					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					} break;
				}
			}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {

		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClick)
		.setNegativeButton(android.R.string.cancel, onClick)
		.setOnCancelListener(onCancel)
		.create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Provides the context menu for a track in the list.
	@Override
	public final void onItemContextMenu(ContextMenu menu, int index) {
		// Only a valid row gets a menu. Each entry's group id names the action handled in
		// onContextItemSelected, and its item id is the row index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs phone service as well as its flag.
			if (canSetRingtone && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			// A remote file can be downloaded for offline play; the cache tells which step it is at.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Without a bound cache service, CacheItem.empty() stands in for the row's record.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				// A queued or downloading row offers cancel, a downloaded row offers delete, and
				// any other row offers both download and play and a plain download.
				if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.downloaded) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	// The user tapped a track in the playlist.
	@Override
	public final void onItemClick(final int index) {

		// Negative indexes are ignored; a tap on a row plays it.
		if (index >= 0) {
			playTrack(index);
			String eventName = getEventName();
			String eventActivityName = getActivityTitleForAnalytics();
		}
	}
}
