/*
 * Runs one screen that lists a fixed radio playlist in a RecyclerView and drives playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloads and row states. Playlists
 * are either built at once from resource arrays or loaded and expanded by
 * Radio27606_PlaylistManager, which starts from intents and answers through broadcasts. onStart
 * binds both services and registers four receivers, and onStop saves, cancels the cache pass,
 * unbinds and unregisters them. The playlist field is shared with the service and the adapter, and
 * is handed to the service with playerType 3 whenever the two must agree. Track info runs from
 * context-menu group 6 through progress dialog 3, a loader, showTrackInfo and info dialog 2.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. refreshPlaylistView passes this activity to the PlaylistAdapter
 * constructor three times, once as context and once for each listener role.
 */
public class Radio27606 extends MivorioActivity 
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	private static boolean isFirstRun = true;
	/**
	 * Static, so one helper is shared by every instance of the screen. Only isParentReachable uses
	 * it, with the "material" argument.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means no style has been chosen yet. onCreate replaces it with AppInfo.getDefaultColor,
	 * and the share fallbacks pass it to AppInfo.getAppName.
	 */
	int themeStyle = -1;
	private int toolbarColor;
	/**
	 * Set true by cacheConnection and false again on disconnect or in onStop. startCacheRefresh
	 * needs both this flag and serviceBound.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the single cache pass kept in flight. startCacheRefresh cancels the previous pass
	 * before it starts a new one, and onStop cancels the pass and clears this field.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads the
	 * scroll offset of its scrollview.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the text of the info dialog's sections. A null or empty value hides that
	 * section with its heading and line, and each field goes through the instance-state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched. A non-null value saved under "GettingTrackInfo"
	 * tells onCreate that a fetch was pending, which affects the playlist max age it passes.
	 */
	AudioItem trackInfoItem;
	/**
	 * Holds the running info loader. Cancelling dialog 3 and onDestroy both call cancel(true) on
	 * it and drop the reference.
	 */
	Cancellable trackInfoLoader;
	/**
	 * isNewHtml compares this value with a stream's uri, and a match skips the remote query.
	 * Because the field is volatile, a write made on another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Computed by Playlist.isExpandable from the type and file arrays. It decides whether onCreate
	 * loads through the manager or builds the playlist directly, and whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate resets this to false. When it is true, the first service connection or
	 * refreshPlaylistView plays track 0 and then clears it, so the start happens only once.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records a request to expand the refresh action view that arrived before the options menu
	 * existed. onCreateOptionsMenu honours it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	boolean showingTrackInfo;
	/**
	 * A value of -1 means nothing is pending. These fields hold the ringtone request code (1
	 * ringtone, 2 notification, 3 alarm) and the row position while the permission dialogs, the
	 * system permission callback and activity result 50 run.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	private Playlist playlist;
	/**
	 * Filled in onStart from PodcastPreferences.getPlayMode.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;
	private CacheStore cacheInfo;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	 
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view was found. The Stopped
	 * and now-playing branches consult it so that an error message is left in place, and it is
	 * saved as "StatusText".
	 */
	private String statusText;
	
	/**
	 * A single Toast is reused, so a new message replaces the text of the one shown instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * 0xDFFFFFFF is white with alpha 0xDF (223 of 255, about 87%). applyThemeColor overwrites both
	 * colour fields from the toolbar theme or from the swatch.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int themeColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarting covers the gap between
	 * bindService and that callback so that onStart does not bind twice, and onStop clears both
	 * flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * These switches decide which context-menu entries are added and acted on. All of them start
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	
	/**
	 * Flipped by every blinker tick, so the time text alternates between hidden and shown while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Takes the display rotation once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Unwraps the binder as a ServiceBinder and takes the service from serviceRef. It then brings
	 * the UI and the playlist in line with whatever the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Later steps check audioService for null before they use it, so the code does not
			// depend on this reference being set.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Has an effect only when the service holds a playlist matching ours; see
			// isPlaylistPlaying.
			updatePlaybackUi();
			
			if (audioService != null && isPlaylistPlaying() 
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// resync playlist with service
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when its tracks match ours, and a
				// different non-empty one is left alone. A null or empty service playlist is
				// replaced by ours.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// After this assignment the activity, the adapter and the service share one
					// Playlist object. The current index and the state that the service changes
					// are then seen directly by the list rows.
					if (playlist.matches(audioPlaylist)) {
						// use the playlist instance held by the service
						playlist = audioPlaylist;
						// This is the same player type 3 that onStart sends in the bind intent.
						// Autoplay is turned off so that handing over the playlist does not start
						// playback by itself.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// link RecyclerView adapter to the service's playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// service has an empty playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// Runs only inside the playlist-and-service check, so a pending first play waits
				// until both exist.
				if (needsInitialLoad) {
					playTrack(0);
					needsInitialLoad = false;
				}
			}
			// The pass needs both services bound, so whichever of the two connections arrives
			// second is the one that actually starts it.
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unwraps the cache service the same way audioConnection unwraps the audio service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Points the cache service at this screen's own cache file before the first pass reads
			// its entries.
			audioCacheService.switchCache("Radio27606_cache.dat");
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Both the flag and the cache info are dropped, so startCacheRefresh stays inactive
			// until the cache service is bound again.
			cacheServiceBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * Each tick sets the time text to the current blinkVisible value and then inverts the flag.
	 * Starting from false, the first tick hides the text and the second shows it again.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				
				// toggle
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Runs one second after updatePlaybackUi schedules it. It then posts itself again every 1000
	 * ms for as long as the service reports that it is playing, so the loop ends by itself after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// A position of -1 shows "0:00". The seek bar's maximum is refreshed from the
			// service's duration on each tick before the progress is set.
			if (audioService != null) {
				if (seekBar != null) {
					seekBar.setMax(audioService.getDuration());
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					
					// If playback is still active
					if (audioService.isPlaying()) {
						// Schedule next update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// no seek bar, only the time text is updated
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					
					// If playback is still active
					if (audioService.isPlaying()) {
						// Schedule next update
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Reacts to playback broadcasts from AudioService only while the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// This check runs before any action is looked at, so state, position, text and error
			// broadcasts for another playlist are all dropped.
			if (!isPlaylistPlaying()) {
				// ignore updates if not playing this playlist
				return;
			}
			
			if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
				
				// A null or unknown state name is ignored.
				AudioService.PlaybackState state = AudioService.PlaybackState.named(stateName);
				// A null result covers both a missing extra and an unknown name.
				if (state == null) {
					return;
				}
				switch (state) {
					// Puts the service's title on screen, shows the pause button and restarts the
					// time display at 0:00.
					case Preparing:
						// service is no longer paused and is preparing to play
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped and Paused both bring back the play button. Only Paused starts the
					// blinking.
					case Stopped:
						resetProgress();
						updateControlButtons(false);
						stopBlinking();
						// The title is cleared only when statusText holds text other than the
						// no-track string. A null title or the no-track text is left as it is.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// don't erase error status
						} else {
							setTrackTitle("");
						}
						break;
					case Playing:
						// service is started (and not paused or preparing)
						updatePlaybackUi();
						updateControlButtons(true);
						stopBlinking();
						break;
					// startBlinking is the only action that Paused adds over Stopped, so a paused
					// track shows its frozen time flashing.
					case Paused:
						// service is paused
						updateControlButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change starts a cache pass, which rewrites the rows' PLAYING,
				// STREAMING or PAUSED marks. The list is then redrawn.
				startCacheRefresh();
				
				// notify list adapter to update its UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
				// Takes its position from the extra, with 0 as the default, while the maximum
				// still comes from the service's duration.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					// no seekbar
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. When the service is stopped
				// and statusText holds something other than that string, the new text is replaced
				// by an empty one before it is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped 
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// don't erase error status
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
				// Shown through setTrackTitle, so the message also lands in statusText, which the
				// Stopped and now-playing branches consult.
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Both STATUS_CHANGE and DOWNLOADED redraw the rows, and a DOWNLOADED broadcast carrying
	 * AUTOPLAY also starts that track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each file's cache state; a file downloaded to be played is played now.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
					&& intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false) && playlist != null) {
				// AUTOPLAY is true for the "download and play" entry (group 11). indexOfUri finds
				// that track's row, and an index that isValidIndex rejects, such as one for a uri
				// not in this playlist, is ignored.
				int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
				if (playlist.isValidIndex(trackIndex)) {
					playTrack(trackIndex);
				}
			}
		}
	}
	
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
	 * Takes over playlists that Radio27606_PlaylistManager loaded or expanded, and stops the
	 * refresh indicator when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;
				// This is evaluated before the playlist field is replaced, so it asks whether the
				// service holds no playlist or the same tracks as the old one.
				boolean refreshService = audioService != null && (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().matches(playlist));
				// The repeat mode is reset to OFF on every load. The playback order is kept,
				// because getPlaylistMode still reads it from the old playlist at this point.
				Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder existingOrder = getPlaylistMode();

				// The manager hands the result over through a static field instead of through the
				// broadcast intent.
				newPlaylist = Radio27606_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = existingRepeatMode;
					playlist.playbackOrder = existingOrder;
					
					// Runs before the view refresh so that the current-track index carried over
					// from the service is in place when the rows are drawn.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					// Writes the freshly loaded playlist back through the manager's SAVE action,
					// together with its current-track state.
					savePlaylist();
					
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					// Brings the title, time and buttons into line with the new playlist, which
					// may now match what the service plays.
					updatePlaybackUi();
					
					// ensure new state is displayed (ex. currently playing or paused)
					if (audioService != null && isPlaylistPlaying() 
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If there was no loaded playlist, expand playlist
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as a load but does not save here, since expandPlaylist
				// asks the manager to save after expanding. The UI update of the load branch is
				// also left out.
				Playlist newPlaylist;
				boolean refreshService = audioService != null && (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder existingOrder = getPlaylistMode();

				newPlaylist = Radio27606_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = existingRepeatMode;
					playlist.playbackOrder = existingOrder;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Runs whether or not a playlist came back, so the refresh action view is
				// collapsed after every expansion.
				hideRefreshItem();
			} else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect, and it
					// collapses the refresh action view.
					PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
					switch (pstatus) {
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
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * current track and player state when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Has no effect when either the service or the new playlist is null, and the service then
		// keeps whatever playlist it had.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index transfer is considered only when the service's playlist is not the
				// same as the playlist field. The receiver sets that field to newPlaylist before
				// it calls this method.
				if (!servicePlaylist.isSameAs(playlist)) {
					// Returning here leaves the service with its own playlist when the tracks
					// differ.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// both have same tracks
					// check if there is a current track playing
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the same as the item the
					// service reports as current. Otherwise the current item is looked up in the
					// new playlist, first as an item and then by uri.
					if (currentIndex == -1 
							|| !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// not found as an item, look by URI
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// For example, a current item found at position 2 makes 2 the new playlist's
					// current index. A result of -1 leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						// transfer current track indicator
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service held a playlist, so the rows
				// show playing or paused at once.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached after every transfer that does not return early, including when the service
			// had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Builds the share and now-playing line from an item's title, artist, album and year, with a
	 * stream's uri appended.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		
		if (item != null) {
			String itemText = item.title;
			if (itemText != null && itemText.length() > 0) {
				nowPlaying = itemText;
				String artist = item.artist;
				String album = item.album;
				String data = item.year;
				
				// A field counts only when it is non-null and non-empty.
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasData = data != null && data.length() > 0;
				
				// For example, title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)". With only an album "B" the result is "Song (B)".
				if (hasArtist || hasAlbum || hasData) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasData) {
							nowPlaying += ", " + data;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasData) {
							nowPlaying += ", " + data;
						}
					} else if (hasData) {
						nowPlaying += data;
					}
					nowPlaying += ")";
				}
				
				// For a stream item the uri follows after a space, for example "Song (A) "
				// followed by the uri.
				if (item.isStream()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// no title; use URI instead
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				} else {
					// null or blank URI
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		
		// Every path passes through the listening_to format, including a null item, which
		// contributes an empty string.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException, and the shown callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/**
	 * Method to set an item from the playlist as a ringtone,
	 * notification, or alarm sound
	 * 
	 * @param trackIndex Index of the item in the playlist.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// The storage check comes first, so an unmounted card reports that error even when the
		// index or item is bad.
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// The remaining checks run in this order: a playlist exists, the index is valid, the item
		// is not a live stream, and ringtone type needs a phone-capable device. Each failure shows
		// its own long Toast.
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					// live streams can't be used as a ringtone
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// Use a service to set the item as a ringtone, notification, or alarm sound
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The folder is sent along with the item so that SetRingtoneService can locate
					// the file.
					intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				// Null track or bad index
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// Null playlist
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Private method to update the time text view
	 * 
	 * @param newText The new text to display
	 */
	private void setTimeText(String newText) {
		// The view is looked up lazily and cached. onStop does not clear this reference, unlike
		// the title view.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(newText);
		}
	}
	
	/**
	 * Private method to update the track title
	 * 
	 * @param newText The new text to display
	 */
	private void setTrackTitle(String newText) {
		// statusText is stored before the view lookup, so the text survives for the instance-state
		// bundle even when no view exists yet.
		statusText = newText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}
	
	/**
	 * Private method to start playing a playlist item.
	 * 
	 * @param trackIndex Index of the track to play.
	 */
	private void playTrack(int trackIndex) {
		// Sets the playlist's current index first, so the row marks it before the service
		// confirms.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem item = null;
		// The item is read from the adapter at the same position. Without an adapter or a service
		// nothing is sent, although the current index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		
		// Hands the playlist to the service before sending the play intent, so TRACK_INDEX refers
		// to this playlist.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The bound flag is captured before startService. An unbound service is then bound, so
			// that onServiceConnected can refresh the UI.
			boolean serviceRunning = serviceBound;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the view reference makes updatePlaybackUi set the title from the service
			// again, because it writes the title only when this reference is null.
			trackTitleView = null;
			
			// When the service is already bound the UI refreshes at once. Otherwise the connection
			// callback does it later.
			if (!serviceRunning) {
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sets the order on both the activity's and the service's playlist, which can be separate
	 * objects, and stores its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
		}
		// commit() writes the preferences synchronously on the calling thread.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * The service is changed through setRepeatMode, not through its playlist field. The mode name
	 * is stored under REPEAT_MODE in the same preferences file as the playback order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores the request as pending first, because the dialog listeners and
	 * onRequestPermissionsResult read it back from the fields.
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// With storage access already granted, the ringtone is set at once and the pending fields
		// are cleared.
		int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirmation dialog comes first. OK goes on to the system
			// permission request, and Cancel or dismissing the dialog clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onPermissionDenied = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the request code from the field, which holds the same
								// value as this method's parameter.
								ActivityCompat.requestPermissions(Radio27606.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener onPermissionDismissed = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), onPermissionDenied, onPermissionDismissed);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code only clears
			// the pending fields.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission callback carries no track index, so the index saved by
		// requestStoragePermission is used.
		final int trackIndex = pendingTrackIndex;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Other request codes are passed to the superclass. The pending fields are cleared
			// after every result, whether granted or denied.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the manager to load Radio27606_playlist.json. The two callers pass either 86400000 ms
	 * (24 hours) or 0 as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.LOAD", null, this, Radio27606_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27606_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Called by the stream loader's callback with the fetched stream statistics, or directly with
	 * ResolvedTrack.empty() when the stream is not queried.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
		// Run on UI thread
		trackInfoLoader = null;
		// Cleared before the post, so the instance-state bundle no longer records a pending fetch.
		trackInfoItem = null;
		if (handler != null) {
			// The Handler was created with the activity, so the body runs on the main thread,
			// where dialogs may be changed.
			handler.post(new Runnable() {
				@Override
				public final void run() {
			        // Closes progress dialog 3 before info dialog 2 is shown.
			        removeDialog(3);
					
			        // For example, title "Jazz" with description "Live" becomes "Jazz", two line
			        // separators, then "Live". The statistics block lists the online status,
			        // current and unique listeners, peak, maximum and bitrate, one per line.
			        if (info != null && info != ResolvedTrack.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (info.online != 0 
								? getString(R.string.metadata_status_online) 
										: getString(R.string.metadata_status_offline)) + separator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
			        } else {
						// Without statistics only the title is shown, and the empty stats text
						// hides that section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied here, so their sections stay hidden for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
		            showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// Instantiate the toast
			if (toast == null) {
				// Created once with empty text and then reused by setText, so repeated taps update
				// a single toast.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so a click with no position starts nothing.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position.
		// onContextItemSelected relies on both.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is added only when the item exists. The header falls back to a
				// generic title otherwise.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also requires a phone-capable device, while notification and
			// alarm do not.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			
			// A remote file can be downloaded for offline play; the cache tells which step it is at.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// Falls back to CacheItem.empty() when the cache service is not bound, so the same
				// state checks run on that empty entry.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				// A queued or downloading file offers only cancel, and a downloaded one offers
				// only delete. Any other state offers both download entries.
				if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the row position set in onItemContextMenu. An id of -1 goes straight to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm follow one path: write-settings access first,
				// then storage permission. Each step can defer to a dialog and resume later
				// through the pending fields.
				case 1:
					// Set ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					// Set notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					// Set alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// Share
					if (shareEnabled) {
						Intent intent = null;
						
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								// Falls back to a message naming the app when the built text is
								// empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Group 6 only records the item and opens dialog 3. The fetch itself starts in
				// onPrepareDialog(3).
				case 6:
					// Display track info dialog
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// The third argument is true here and false in group 12, matching
								// the AUTOPLAY extra of the intent fallback. When the download
								// finishes, AudioCacheServiceReceiver plays the track.
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// cache service not bound; send the request as an intent
								Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								// Without a bound cache service, the request goes through
								// startService with the application context.
								intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download without playing
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								// cache service not bound; send the request as an intent
								Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service, and there is no intent fallback for it.
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row, just as a plain row click does.
				case 14:
					// Play track
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause the current track
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service plays this playlist and the row
						// is its current track.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					// Stop the current track
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Reset the cached state of the track
					if (audioService != null && playlist != null) {
						// When the row is the service's current track, the player is released
						// before its cache entry is reset. Other rows only have the entry reset,
						// which requires a bound cache service.
						boolean handledByService = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean invalidated = false;
						
						if (handledByService) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (audioCacheService != null) {
								audioCacheService.setInt(playlist.getItemUri(index), 0);
							}
							invalidated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setInt(playlist.getItemUri(index), 0);
							invalidated = true;
						}
						
						if (invalidated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Remove and delete file(s) from cache
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								// cache service not bound; send the request as an intent
								Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups return the superclass result directly. Every group listed above
				// reports the item as handled.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the return from the system write-settings screen. When access was granted
			// and a request is pending, the flow moves on to the storage permission step.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Before Android M there is no separate write-settings permission, so this check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE rules a device
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Records the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, and the other outcomes clear the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener onPermissionDenied = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener onPermissionDismissed = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), onPermissionDenied, onPermissionDismissed);
	}
	
	/**
	 * Both buttons share one click handler, which tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickHandler)
			.setNegativeButton(android.R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create().show();
	}
	
	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}
		
	/**
	 * Rebuilds the playlist from the resource arrays through the manager, which answers with
	 * PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27606_PlaylistManager.class);
		// The expander holds no tracks here. It carries the id, the current playback order, repeat
		// OFF and the owner class, and is placed in the manager before the EXPAND intent is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio27606/radio_playlist_216071_137436_27606";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playbackOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = this.getClass().getName();
		Radio27606_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27606_track_files);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27606_track_titles);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27606_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27606_track_types);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27606_playlist.json");
		// The manager saves the expanded playlist itself, which is why the EXPANDED branch does
		// not call savePlaylist.
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Expands the refresh action view, or defers that until the options menu exists.
		showRefreshItem();
	}
	
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created on the first call and reused after that, only being given the
			// new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27606));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// restore saved position
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Restores the top row that savePlaybackPosition stored under listIndex in this
			// activity's own preferences, with 0 when nothing was saved.
			if (settings != null) {
				int position = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			
			// A pending first play starts track 0 only if the service is stopped, or paused on
			// another playlist. The flag is cleared either way.
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !isThisPlaylist) {
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
		startCacheRefresh();
	}
	
	/**
	 * Prefers the current playlist's order, then the service's, and finally SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// save scrollable list position
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0.
			if (topPosition == -1) {
				topPosition = 0;
			}
	
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPosition);
					
					// The playback state name and the current index are stored too, but only when
					// a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist whose tracks match ours, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The blinker's own timing decides the pace of the flashing.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker only when the time view is known, and then forces the text visible so it
	 * does not stay hidden after a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily, because onStop drops the reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	private void updateControlButtons(boolean playing) {
		// Update playback controls
		playing = playing && isPlaylistPlaying();
		
		// Play and pause swap visibility: while playing, pause is shown and play is gone. A
		// different playlist in the service counts as not playing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist.
		if (audioService != null && isPlaylistPlaying()) {
			// Update playback UI to show current track
			if (audioService.hasTrack()) {
				// The title is written only when the view reference is null, which happens after
				// onStop or playTrack. A title set by a broadcast is therefore not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTitle());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				// Starts the one-second progress loop when the service is playing. A position of
				// -1 shows "0:00".
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			
			// Update playback controls
			updateControlButtons(audioService.isPlaying());
		}
	}

	private void applyThemeColor(int color) {
		// -1 means the colour is taken from the toolbar theme's text colour. Any other value, such
		// as a swatch foreground, is used as it is.
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			defaultColor = color;
		}
		// themeColor starts from the new default and becomes the toolbar theme's accent colour
		// when that theme resolves.
		themeColor = defaultColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), defaultColor);
		}
		// Tints the play, pause and stop icons and colours the title and time text, all with
		// defaultColor.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(defaultColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Runs one pass over the playlist on a background thread, bringing each track's cache entry
	 * into line with the files and with what the service plays. It returns whether any entry
	 * changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		Radio27606 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service the pass does nothing and reports no
			// change.
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean enabled = CachePolicy.isCacheEnabled();
				boolean prefetch = CachePolicy.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so no track here is treated as playing.
					AudioItem current = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					
					// isCancelled is checked before each track, so cancel(true) stops the pass
					// between tracks.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isPlaying = track.isSameTrack(current);
							// Only entries that the cache already knows are corrected. Untracked
							// uris still reach the playing-state update below.
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when caching is off, the uri is
								// missing or empty, or the file at the cache path no longer
								// exists.
								if (item.downloaded && (!enabled || this.activity.audioCacheService == null 
										|| uri == null || uri.length() == 0
										|| !new File(this.activity.audioCacheService.getFilePath(uri)).exists())) {
									// file is marked as cached, but caching is off or the file is missing
									this.activity.audioCacheService.setBoolean(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// With auto-download on, a queued file that is downloadable and
								// not a live stream starts downloading without autoplay.
								if (prefetch && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.download(track.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current one is reset to STOPPED.
									if (!isThisPlaylist || !isPlaying) {
										// not the current item of the playing playlist
										this.activity.audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// For example, when the service streams the current track, its entry
							// becomes STREAMING. Local playback becomes PLAYING and a paused
							// service gives PAUSED.
							if (isThisPlaylist && isPlaying) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// no audio service: only check the cached files
					int count = this.activity.playlist.size();
					
					// Without the audio service only stale downloaded flags are cleared, and no
					// play states change.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								if (item.downloaded && (!enabled || this.activity.audioCacheService == null 
										|| uri == null || uri.length() == 0
										|| !new File(this.activity.audioCacheService.getFilePath(uri)).exists())) {
									// file is marked as cached, but caching is off or the file is missing
									this.activity.audioCacheService.setBoolean(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object changed) {
			// Redraws the list on the UI thread only when the pass was not cancelled and something
			// changed.
			if (!isCancelled() && (Boolean) changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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
		if (serviceBound && cacheServiceBound && playlist != null) {
			if (cacheTask != null) {
				// A cancelled pass stops at its next isCancelled check, and its onPostExecute
				// result is skipped.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	
	private void savePlaylist() {
		// save current track state within current playlist
		Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.action.SAVE", null, this, Radio27606_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27606_playlist.json");
		// The playlist is published through the manager's static field before the SAVE intent
		// starts.
		Radio27606_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null uri passes.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// the menu isn't created yet; apply when it is
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears any deferred request as well, so a later menu creation does not expand the item.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Radio27606_activity_title));
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Lays out the controls and the list, restores the saved state, and then builds or requests
	 * the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio27606_activity_title);
		
		// -1 equals View.NO_ID, so the inflated controls keep their own id. The stub is hidden if
		// inflation yields no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The three buttons are found once here and route their clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Fetch the handle to our RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Specify that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a LinearLayout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	
		// Set when a saved item shows that a track-info fetch was in progress.
		boolean gettingTrackInfo = false;

		if (themeStyle == -1) {
			themeStyle = AppInfo.getDefaultColor(this);
		}
		
		// The bundle keys match those written in onSaveInstanceState, including "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared here, so no path in onCreate asks for a first play.
		needsInitialLoad = false;
		
		// When the manager is not busy, the playlist is either loaded from the saved JSON or built
		// directly. When it is busy, its result arrives later through PlaylistManagerReceiver.
		if (!Radio27606_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist keeps the refresh action and loads the saved file, with a
			// 24-hour (86400000 ms) maximum age. That age drops to 0 while track info is shown or
			// pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio27606_track_types, R.array.Radio27606_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist up to one day old is used unless track info is being shown
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Static fast init
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Builds the playlist straight from the file, title, description and type arrays,
				// with the same id, order and repeat settings that expandPlaylist uses.
				expander.id = "Radio27606/radio_playlist_216071_137436_27606";
				expander = expander.withTracks(this, R.array.Radio27606_track_files, 
					R.array.Radio27606_track_titles, R.array.Radio27606_track_descriptions, 
					R.array.Radio27606_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playbackOrder = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClass = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, both flags come from the resource check.
			// A restored state keeps the flags it saved.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27606_track_types, R.array.Radio27606_track_files);
			}
			// Shows the refresh indicator only while an expansion is running.
			if (Radio27606_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		
		// hint that volume buttons should change listening volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Loads a banner into the contentAdLayout container.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and track state are saved on every pause, so refreshPlaylistView can
		// restore the position later.
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Marks that the instance is kept across a configuration change. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes a pending item only when one exists, so a missing "GettingTrackInfo" means no
		// fetch was running.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the
		// last stored value is not written back.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The play mode preference is read again on every start.
		streamType = PodcastPreferences.getPlayMode(this);
		
		// The bind intent asks for START with player type 3. serviceStarting prevents a second
		// bind until the connection arrives or onStop resets it.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound without being started, so it lives only as long as some
		// component is bound to it.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so there is one registration per start.
		if (audioServiceReceiver == null) {
			// Register for broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			// Register for broadcasts from ringtone service
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// Register for broadcasts from playlist service
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27606.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Receives both status changes and completed downloads from the cache service.
		if (cacheReceiver == null) {
			// Register for broadcasts from the cache service
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(cacheReceiver, filter);
		}
		
		// The seek bar is fetched again because onStop set it to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves only an expandable playlist, and only when the manager is neither saving nor
		// expanding.
		if (playlistExpandable && !Radio27606_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancels the cache pass before unbinding, so the pass does not keep writing to the cache
		// service after this point.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}		
		stopBlinking();
		
		// Both flags are reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		// Every receiver registered in onStart is unregistered here and its field cleared.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropping these references makes the next lookups go through findViewById, and makes
		// updatePlaybackUi set the title again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// An expandable playlist is refreshed when the user returns. EXPANDED status triggers a
		// new expansion, SAVED reloads with a 24-hour maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio27606_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running info fetch so that it no longer reports back to this activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background as it is, while the foreground is
		// still applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands our playlist to the service and asks it to play the playlist's current index,
		// or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// Switch to this playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// Target the playlist's current track, or track 0 without a playlist
				intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
				
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next are sent to it. Otherwise
			// only the local cursor moves and the rows are redrawn, with a Toast when there is no
			// playlist.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// The MANUAL reason is what tells advance that the user asked for the next track.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// toggle the shuffle mode
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist it
			// starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; 

			// cycle to next mode
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch(id) {
            case 2:
            	// Dialog 2 keeps the inflated view in trackInfoView, so onPrepareDialog and
            	// onSaveInstanceState can reach its widgets.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		dialog = new AlertDialog.Builder(this)
        			.setTitle(R.string.track_info_dialog_title)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
				            // OK and cancel both clear showingTrackInfo, so a restore does not
				            // bring the dialog back.
				            showingTrackInfo = false;
						}
					})
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
				            showingTrackInfo = false;
						}
					})
        			.create();
            	break;
            case 3:
            	// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the loader and
            	// clears the pending item, but only when a loader is running.
            	ProgressDialog progress = new ProgressDialog(this);
            	dialog = progress;
	            progress.setMessage(getString(R.string.getting_track_info));
	            progress.setIndeterminate(true);
	            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
			            if (trackInfoLoader != null) {
			            	trackInfoLoader.cancel(true);
			            	trackInfoLoader = null;
			            	trackInfoItem = null;
			            	removeDialog(3);
			            }
					}
	            });
	            break;
            default:
            	dialog = super.onCreateDialog(id);
            	break;
        }
        return dialog;
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
            	// Each section, with its heading and underline, is hidden when its text is empty.
            	// Artist, album and year are always empty from showTrackInfo; they come from a
            	// file's metadata or may be restored from the bundle.
            	if (showingTrackInfo && trackInfoView != null) {
	            	TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
	            	if (view != null) {
	            		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			            	view.setText(trackInfoTitle);
	            		} else {
	            			view.setText(getString(R.string.track_has_no_title));
			            }
	            	}
	            	
	            	View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
	            	View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
	            	view = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            		if (artistHeader != null) {
	            			artistHeader.setVisibility(View.VISIBLE);
			            }
	            		if (artistUnderline != null) {
	            			artistUnderline.setVisibility(View.VISIBLE);
	            		}
	            		if (view != null) {
			            	view.setText(trackInfoArtist);
			            	view.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (artistHeader != null) {
	            			artistHeader.setVisibility(View.GONE);
			            }
	            		if (artistUnderline != null) {
	            			artistUnderline.setVisibility(View.GONE);
	            		}
	            		if (view != null) {
			            	view.setVisibility(View.GONE);
			            }
	            	}
	            	
	            	View albumHeader = trackInfoView.findViewById(R.id.album_heading);
	            	View albumUnderline = trackInfoView.findViewById(R.id.album_line);
	            	view = (TextView) trackInfoView.findViewById(R.id.album_text);
	            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            		if (albumHeader != null) {
	            			albumHeader.setVisibility(View.VISIBLE);
			            }
	            		if (albumUnderline != null) {
	            			albumUnderline.setVisibility(View.VISIBLE);
	            		}
	            		if (view != null) {
			            	view.setText(trackInfoAlbum);
			            	view.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (albumHeader != null) {
	            			albumHeader.setVisibility(View.GONE);
			            }
	            		if (albumUnderline != null) {
	            			albumUnderline.setVisibility(View.GONE);
	            		}
	            		if (view != null) {
			            	view.setVisibility(View.GONE);
			            }
	            	}
	            	
	            	View yearHeader = trackInfoView.findViewById(R.id.year_heading);
	            	View yearUnderline = trackInfoView.findViewById(R.id.year_line);
	            	view = (TextView) trackInfoView.findViewById(R.id.year_text);
	            	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            		if (yearHeader != null) {
	            			yearHeader.setVisibility(View.VISIBLE);
			            }
	            		if (yearUnderline != null) {
	            			yearUnderline.setVisibility(View.VISIBLE);
	            		}
	            		if (view != null) {
			            	view.setText(trackInfoYear);
			            	view.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (yearHeader != null) {
	            			yearHeader.setVisibility(View.GONE);
			            }
	            		if (yearUnderline != null) {
	            			yearUnderline.setVisibility(View.GONE);
	            		}
	            		if (view != null) {
			            	view.setVisibility(View.GONE);
			            }
	            	}
	            	
	            	View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
	            	View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
	            	view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            		if (shoutcastHeader != null) {
	            			shoutcastHeader.setVisibility(View.VISIBLE);
			            }
	            		if (shoutcastUnderline != null) {
	            			shoutcastUnderline.setVisibility(View.VISIBLE);
	            		}
	            		if (view != null) {
			            	view.setText(trackInfoShoutcast);
			            	view.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (shoutcastHeader != null) {
	            			shoutcastHeader.setVisibility(View.GONE);
			            }
	            		if (shoutcastUnderline != null) {
	            			shoutcastUnderline.setVisibility(View.GONE);
	            		}
	            		if (view != null) {
			            	view.setVisibility(View.GONE);
			            }
	            	}
	            	
	            	View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
	            	View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
	            	view = (TextView) trackInfoView.findViewById(R.id.description_text);
	            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            		if (descriptionHeader != null) {
	            			descriptionHeader.setVisibility(View.VISIBLE);
			            }
	            		if (descriptionUnderline != null) {
	            			descriptionUnderline.setVisibility(View.VISIBLE);
	            		}
	            		if (view != null) {
			            	view.setText(trackInfoDescription);
			            	view.setVisibility(View.VISIBLE);
			            	
			            	// The scroll is posted so that it runs after the scroll view has been
			            	// laid out. Restoring earlier would leave the position at the top.
			            	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            	if (scrollView != null) {
			            		scrollView.post(new Runnable() {
			            				// wait for scrollview to render
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
			            		});
			            	}
	            		}
	            	} else {
	            		if (descriptionHeader != null) {
	            			descriptionHeader.setVisibility(View.GONE);
			            }
	            		if (descriptionUnderline != null) {
	            			descriptionUnderline.setVisibility(View.GONE);
	            		}
	            		if (view != null) {
			            	view.setVisibility(View.GONE);
			            }
	            	}
            	}
        		break;
            case 3: {
            	// Preparing dialog 3 starts the matching loader. Each result goes to
            	// showTrackInfo (streams) or Radio27606$16 (files), which dismiss this dialog and
            	// open dialog 2.
            	final AudioItem item = trackInfoItem;
            	// The local copy keeps the item even though the loader callback later clears
            	// trackInfoItem.
            	if (item != null) {
            		if (item.type.isLiveStream()) {
						// live streams are queried unless the last query for this address failed
						if (isNewHtml(item.uri)) {
							// The stream is queried remotely with its uri. When its uri matches
							// lastBadHtml, it goes straight to showTrackInfo with empty
							// statistics.
							trackInfoItem = item;
							RemoteTrackInfoTask.ResolveListener shoutcastCallback = new Radio27606$15(this, item);
							RemoteTrackInfoTask loader = new RemoteTrackInfoTask(shoutcastCallback);
							trackInfoLoader = loader;
							loader.execute(new String[]{ item.uri });
						} else {
							showTrackInfo(item, ResolvedTrack.empty());
						}
					} else {
						// Files, bundled or remote, are read through a LoadCallback handed to the
						// loader.
						trackInfoItem = item;
						LoadCallback fileCallback = new Radio27606$16(this, item);
						if (item.isAsset()) {
							// On device
							AssetTrackInfoTask loader = new AssetTrackInfoTask(fileCallback);
							trackInfoLoader = loader;
							try {
								String fileName = item.uri;
								// Assets are opened relative to the playlist folder when it is
								// non-empty. For example, folder "radio" and uri "a.mp3" give
								// "radio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								String path = (folder != null && !"".equals(folder) 
										? folder + "/" + fileName : fileName);
								loader.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Radio27606.this.removeDialog(3);
										}
									});
								}
							}
						} else {
							// On web or in cache
							HttpTrackInfoTask loader = new HttpTrackInfoTask(fileCallback);
							trackInfoLoader = loader;
							loader.execute(new String[]{ item.uri });
						}
					}
            	} else {
            		// With no item there is nothing to fetch, and the removal is posted for the
            		// same reason.
            		if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								Radio27606.this.removeDialog(3);
							}
						});
					}
            	}
            	break;
            }
            default:
            	break;
        }
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    // Share is pinned to the action bar with its own icon, or removed from the menu entirely.
	    if (shareInActionBar) {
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
	    // The refresh item is kept only when needRefreshAction is set, and a deferred request to
	    // expand it is replayed now.
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshItem();
	    	}
	    } else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        boolean handled = false;
		switch (item.getItemId()) {
	    	case R.id.share:
	    		String message = "";
	    		// While the service has a track, the message uses its title, unless that is the
	    		// no-track text, and appends the uri for a stream. Otherwise it comes from the
	    		// playlist's current item.
	    		if (audioService != null && audioService.hasTrack()) {
	    			// build message from what the service is playing
	    			String audioItemTitle = audioService.getTitle();
		    		if (audioItemTitle != null && audioItemTitle.length() > 0
		    				&& !audioItemTitle.equals(getString(R.string.no_track))) {
		    			message = getString(R.string.listening_to, audioItemTitle);
		    		}
		    		AudioItem audioItem = audioService.getCurrentItem();
		    		if (audioItem != null && audioItem.isStream()) {
		    			String audioItemUrl = audioItem.uri;
		    			if (message.length() > 0) {
		    	    		message += " ";
		    	    	}
		    			message += audioItemUrl;
		    		}
	    		} else {
		    		if (playlist != null && playlist.getCurrentIndex() != -1) {
		    			message = buildNowPlayingText(playlist.getCurrentItem());
		    		}
	    		}
	    		// An empty message falls back to the app name, so the share intent always carries
	    		// text.
	    		if (message.length() == 0) {
	    			message = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
		    	}
	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_TEXT, message);
	    		startActivity(intent);
	    		handled = true;
	    		break;
	    	case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
    			break;
	    	case R.id.refresh:
	    		savePlaybackPosition();
	    		expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	    		handled = true;
	    		break;
	    	// The shuffle entries report not handled, so the superclass also sees them after the
	    	// order is set.
	    	case R.id.shuffle_mode_on:
    			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
    			handled = false;
    			break;
	    	case R.id.shuffle_mode_off:
    			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
    			handled = false;
    			break;
    		// The repeat entries are handled only when a playlist exists. Otherwise they fall
    		// through to the superclass.
    		case R.id.repeat_mode_off:
    			if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			handled = true;
    			} else {
    				handled = false;
    			}
    			break;
    		case R.id.repeat_mode_single:
    			if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			handled = true;
    			} else {
    				handled = false;
    			}
    			break;
    		case R.id.repeat_mode_all:
    			if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			handled = true;
    			} else {
    				handled = false;
    			}
    			break;
    		// Always shows the no-current-track message, whatever is playing.
    		case R.id.goto_current_track:
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
    			break;
    		default:
    			handled = false;
    			break;
	    }
		
		// The superclass is consulted only for items not handled above.
		if (!handled) {
			handled = handled || super.onOptionsItemSelected(item);
		}
		
	    return handled;
	}
}
