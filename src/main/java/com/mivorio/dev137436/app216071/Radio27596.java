/*
 * A playlist screen for a radio station that lists tracks, plays them through a bound AudioService
 * and tracks download state through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Radio27596_PlaylistManager service,
 * which reports back by broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers, and onStop undoes all of it. The cache reconciliation in CacheSyncTask
 * runs only once both bindings are up and a playlist exists. Context-menu ringtone actions pass
 * through a write-settings step, then a storage-permission step, with the chosen action and row
 * held in pendingRingtoneType and pendingPosition. Track details show a progress dialog while a
 * task fetches them, then an info dialog filled from the trackInfo fields.
 */
package com.mivorio.dev137436.app216071;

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
 * Listens to taps on the play, pause and stop buttons, and to row taps and row context menus from
 * PlaylistAdapter. All three callbacks feed the same playTrack and service-intent paths.
 */
public class Radio27596 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder's serviceRef, and set to null again in onDestroy.
	 * Most methods test it first, because a click can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Bound through cacheConnection. When it is null, the delete and download menu actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True only between cacheConnection's onServiceConnected and either onServiceDisconnected or
	 * onStop's unbind. startCacheSync requires it.
	 */
	private boolean cacheBound;
	/**
	 * The four receivers are non-null only between onStart and onStop, so the null checks in
	 * onStart stop a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The single cache pass that is currently allowed to run. startCacheSync cancels it before
	 * starting a new one, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	private static boolean debugEnabled = true;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog reapplies it. New info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what the info dialog shows. The fetch callbacks write them,
	 * onPrepareDialog reads them, and they are saved and restored through the instance-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set before DIALOG_GET_TRACK_INFO is shown,
	 * because onPrepareDialog reads it to pick the fetch task. It is saved as a parcelable, so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running details fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when a result arrives.
	 */
	Cancellable pendingTask;
	/**
	 * The uri of the live stream whose status lookup last failed. isNewHtml compares against it so
	 * the same stream is not asked again. The field is volatile, so a write from another thread is
	 * seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu entry. It stays null until the options menu is built, and is also null when
	 * no refresh action is wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to start the refresh animation that arrived before the menu existed.
	 * onCreateOptionsMenu carries the request out once the menu is built.
	 */
	private boolean startProgress;
	/**
	 * Decides whether the refresh entry stays in the options menu. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should show content. The dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog leaves the views alone while it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarSwatchColor;

	/**
	 * -1 means not fetched yet. onCreate then loads the app default colour, which the share
	 * fallback passes to AppInfo.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * The MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM group and its row, held while permission
	 * dialogs or the settings screen are open. -1 in either field means there is no pending
	 * request.
	 */
	private int pendingRingtoneType = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * A single toast reused by showToast, so rapid mode toggles replace the text instead of
	 * queueing a new toast for each tap.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colours until applyToolbarTheme replaces them from the swatch or the theme.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	/**
	 * These flags gate which context-menu and options-menu entries are offered, and they are
	 * checked again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAvailable = true;

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventName() {
		// Yields "radio_event": "Radio" lowercased plus the suffix.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track info entry is offered only when the row has an item. A missing item only
			// gets a generic header.
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs a phone radio as well. Notification and alarm sounds do not.
		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		// The download entries follow the cache's entry for the item.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service an empty cache entry is used, so the download choices
			// depend on that entry's state and flag.
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
			// The choices are mutually exclusive. A queued or downloading item offers cancel only,
			// a downloaded item offers delete, and anything else offers both download choices.
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.downloaded) {
				menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Menu group ids. The first three also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_MARK_AS_NOT_LISTENED = 18;
	private static final int MENU_DELETE = 19;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private boolean serviceBound = false;
	/**
	 * Set while a bind is in flight, so onStart does not bind a second time before
	 * onServiceConnected. onStop clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;
	/**
	 * Binding to the playback service: on connect, the UI is synced with what the service is
	 * playing and the two playlists are reconciled.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder. Any other binder makes this cast throw
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Sync up with existing playlist and current track, if possible
			updateProgress();
			// If the service is already paused on this playlist, the time display starts blinking,
			// the same as a Paused broadcast would do.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					// Start blinking the current time
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the activity's list. A
				// matching service list is adopted instead, so the activity and the service share
				// one object and its current index.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);	// give it the playlist
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Update the current adapter's playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A refresh that was waiting for the service now starts playback from the first
				// row.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The pass runs only if the cache service is bound as well. Whichever of the two
			// connections arrives second starts it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Binding to the cache service: on connect, it selects this screen's cache file and then runs
	 * the reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The file is switched before the pass, so the pass reads and writes this playlist's
			// cache entries.
			audioCacheService.switchCache("Radio27596_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Each run flips the time view between visible and invisible. Stopping the task can leave it
	 * hidden, which is why every caller sets it VISIBLE right after stop().
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Per-second progress loop. It reads the service position, updates the seek bar and time text,
	 * and reposts itself after 1000 ms only while the service reports playing. The loop ends by
	 * itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					seekBar.setMax(audioService.getDuration());
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(duration);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int duration = audioService.getPosition();
					if (duration != -1) {
						setTimeText(TimeFormatter.format(duration));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * The view is looked up lazily and cached. A missing view just skips the update.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded before the view lookup, so the text is saved even when no title view exists.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updateProgress() {
		// Does nothing unless the service is playing this playlist, so another playlist's progress
		// never shows here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is re-read only when the view reference was cleared (playTrack and
				// onStop clear it), so a newly started track takes its title from the service.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTitle());
				}
				int duration = audioService.getPosition();
				if (duration != -1) {
					setTimeText(TimeFormatter.format(duration));
				} else {
					setTimeText("0:00");
				}
				// Starts the progressUpdater loop, which keeps rescheduling itself while playback
				// continues.
				if (audioService.isPlaying() && currentTimeView != null) {
					// Update every second
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void playTrack(int position) {
		// Moves the current index, hands the playlist to the service, and starts it with the
		// TRACK_INDEX extra. recyclerView must already be set up (done in onCreate). Nothing is
		// sent when the adapter has no item at the position or the service is not bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Cleared so the next updateProgress fetches the new track's title.
			trackTitleView = null;
			// If the service is not bound, the same intent is used to bind. onServiceConnected
			// then brings the UI up to date.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularRadio() {
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE, such as a
		// Wi-Fi-only tablet, returns false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener and are told apart by the which argument. Back or an
		// outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStoragePermissionThenSet(int requestType, int position) {
		// The pending values are stored first, because the permission result arrives later in
		// onRequestPermissionsResult, which reads them. The request code is the MENU_ constant
		// itself. For example, MENU_NOTIFICATION (2) with storage already granted calls
		// setRingtone with TYPE_NOTIFICATION at once and clears the pending pair.
		this.pendingRingtoneType = requestType;
		this.pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog is shown first.
			// Declining or cancelling it forgets the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio27596.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt appears directly.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			}
		} else {
			// Storage is already granted: the group is mapped to its RingtoneManager type and the
			// request completes immediately.
			switch (requestType) {
			case MENU_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRingtoneType = -1;
			this.pendingPosition = -1;
		}
	}

	private void requestWriteSettings(int requestType, int position) {
		// Opens the system write-settings screen for this package. onActivityResult with
		// REQUEST_CODE_WRITE_SETTINGS resumes the chain at the storage step.
		this.pendingRingtoneType = requestType;
		this.pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: URI points the settings screen at this app's own toggle.
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				}
				default:
					pendingRingtoneType = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the service's current track if it is also in the new playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new one is handed over as is. When the old list is the
		// activity's own object, no index is carried over. An old list that does not match the new
		// one makes the method return, leaving the service's list untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isSameAs(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// The old current index is kept if it still names the item the service is
					// playing. Otherwise the playing item is searched for in the new list, first
					// as an item and then by uri. For example, if the playing uri is at row 2 of
					// the new list, row 2 becomes current. Not finding it leaves the new list's
					// index unchanged.
					int existingTrack = oldPlaylist.getCurrentIndex();
					if (existingTrack == -1 || !AudioItem.isSame(oldPlaylist.getItem(existingTrack), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							existingTrack = newPlaylist.indexOf(playingItem);
							if (existingTrack == -1) {
								existingTrack = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							existingTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(existingTrack)) {
						newPlaylist.setCurrentIndex(existingTrack);
					}
				}
				// The new list takes the service's playback state, so rows draw the same state
				// after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen. If the grant happened and a request is pending, the
		// chain continues with the storage permission; otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// previous request has been granted
				if (pendingRingtoneType != -1 && pendingPosition != -1) {
					requestStoragePermissionThenSet(pendingRingtoneType, pendingPosition);
				}
			} else {
				// previous request has been denied, forget the request
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);	// give it the playlist
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// MANUAL tells the playlist the move came from the user, which can differ from the
				// advance at the end of a track.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle on single tap
			Playlist.PlaybackOrder mode = getPlaylistMode();
			// Any order other than SEQUENTIAL switches back to SEQUENTIAL.
			if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result;
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings is checked before storage permission, so the chain always
					// runs in that order: settings screen, then storage prompt, then setRingtone.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MENU_RINGTONE, position);
					} else {
						requestWriteSettings(MENU_RINGTONE, position);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MENU_NOTIFICATION, position);
					} else {
						requestWriteSettings(MENU_NOTIFICATION, position);
					}
				}
				break;
			case MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(MENU_ALARM, position);
					} else {
						requestWriteSettings(MENU_ALARM, position);
					}
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					// Share text describes the long-pressed row, with the app name as a fallback
					// when the formatted text is empty. No share sheet opens when the row or the
					// playlist is missing.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem currentTrack = playlist.getItem(position);
						if (currentTrack != null) {
							String msg = formatNowPlaying(currentTrack);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(Radio27596.this, defaultColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						// Stored before showDialog, because onPrepareDialog reads pendingItem to
						// decide which fetch to start.
						pendingItem = item2;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case MENU_PLAY: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_RESUME: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PAUSE: {
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing. A long-press on another row does nothing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_STOP: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_MARK_AS_NOT_LISTENED: {
				// Set position to zero
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setInt(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setInt(playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_DELETE: {
				// With the cache service bound, the entry is deleted directly. Otherwise a DELETE
				// intent carrying the uri starts the service.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_DOWNLOAD_AND_PLAY: {
				// Live streams and non-downloadable items are skipped. The intent path sets
				// AUTOPLAY true, matching the true last argument of the direct call. The
				// DOWNLOADED broadcast that follows then plays the row in
				// AudioCacheServiceReceiver.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !(item2.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case MENU_DOWNLOAD: {
				// The same as download-and-play, but AUTOPLAY is false, so a finished download
				// only redraws the list.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !(item2.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Reacts to cache broadcasts. Every one redraws the rows so download badges follow the cache.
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
				// The finished download is found by uri. A uri no longer in the playlist gives an
				// invalid index, and nothing is played.
				int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
				if (playlist.isValidIndex(position)) {
					playTrack(position);
				}
			}
		}
	}

	/**
	 * Mirrors the playback service's broadcasts in the control bar. Broadcasts are ignored unless
	 * the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context broadcastCtx, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
				final String stateVal = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact enum name. A missing or unknown state extra is ignored.
				AudioService.PlaybackState state = AudioService.PlaybackState.named(stateVal);
				if (state == null) {
					return;
				}
				// Paused starts the blinking time and shows play. Preparing and Playing stop the
				// blinking, make the time visible and show pause. Stopped resets the time, shows
				// play and blanks the title.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					// Set the pause button visible
					updatePlayPauseButtons(true);
					// Make time appear again if blinking
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Reset the seek bar
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					// Reset the seek bar
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					// Set the play button visible
					updatePlayPauseButtons(false);
					// Make time appear again if blinking
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared on stop unless it already reads no_track.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					updateProgress();
					// Update the pause/play buttons
					updatePlayPauseButtons(true);
					// Make time appear again if blinking
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}
				// After any state change the cache pass runs again, so the row states PLAYING,
				// STREAMING and PAUSED follow the service.
				startCacheSync();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION defaults to 0 when the extra is missing.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows no_track. A non-empty text that arrives while the
				// service is stopped is blanked, unless the title already reads no_track.
				String text = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
				if ((text == null) || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title. A broadcast without a message is
				// ignored.
				String error = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Background pass that makes the cache entries match the playlist and the service. owner must
	 * be set before execute(). The result reports whether any entry changed, so the list is
	 * redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio27596 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updated = false;
			// Make the entries in the cache match the audio items
			AudioCacheService cacheService = owner.audioCacheService;
			// Nothing happens without a playlist or a cache service. Without a playback service,
			// only the downloaded flags are checked.
			if (owner.playlist != null && cacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another playlist, every row is compared against an
					// empty item instead of the service's track.
					AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int total = owner.playlist.size();
					for (int i = 0; i < total; ++i) {
						// Checked on each row, so cancel(true) from startCacheSync or onStop stops
						// the loop between rows.
						if (isCancelled()) {
							break;
						}
						AudioItem item2 = owner.playlist.getItem(i);
						if (item2 != null) {
							String itemUrl = item2.uri;
							boolean isCurrent = item2.isSameTrack(currentTrack);
							if (cacheService.contains(itemUrl)) {
								CacheItem cacheItem = cacheService.getItem(itemUrl);
								// Clear the downloaded flag when the cached file is not usable
								if (cacheItem.downloaded && !(cacheEnabled && cacheService != null && itemUrl != null
										&& itemUrl.length() > 0
										&& new File(cacheService.getString(itemUrl)).exists())) {
									cacheService.setBoolean(itemUrl, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows are resubmitted, except live
								// streams and non-downloadable items.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item2.isDownloadable() && !(item2.type.isLiveStream())) {
										cacheService.download(item2.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& !(isCurrentPlaylist && isCurrent)) {
									// Tracks should not be stuck in these states; reset to stopped.
									cacheService.setType(itemUrl, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current row's state is written from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. Other states leave the
							// entry as it is.
							if (isCurrentPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										cacheService.setType(itemUrl, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										cacheService.setType(itemUrl, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (owner.audioService.isPaused()) {
									cacheService.setType(itemUrl, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					int total = owner.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item2 = owner.playlist.getItem(i);
						if (item2 != null) {
							String itemUrl = item2.uri;
							if (cacheService.contains(itemUrl)) {
								CacheItem cacheItem = cacheService.getItem(itemUrl);
								// Clear the downloaded flag when the cached file is not usable
								if (cacheItem.downloaded && !(cacheEnabled && cacheService != null && itemUrl != null
										&& itemUrl.length() > 0
										&& new File(cacheService.getString(itemUrl)).exists())) {
									cacheService.setBoolean(itemUrl, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (isCancelled() || !updated) {
				return;
			}
			if (owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
	private void startCacheSync() {
		if (serviceBound && cacheBound && playlist != null) {
			if (cacheTask != null) {
				// The older pass is cancelled so two passes never write the same entries at once.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GET_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// request builds and prepares it fresh. With no running task, cancelling only closes
			// it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share:
			String msg = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isStream()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				msg = formatNowPlaying(currentItem);
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppInfo.getAppName(Radio27596.this, defaultColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the playlist is rebuilt, so refreshList can
			// restore it.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO: {
			// Skipped while no info is meant to show, which is the case after the dialog was
			// dismissed.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title.setText(trackInfoTitle);
				} else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}
			View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}
			View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout. Before layout the
						// ScrollView has no content height to scroll within.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
			break;
		}

		case DIALOG_GET_TRACK_INFO: {
			// Three fetch paths. A live stream is queried for its server status unless this uri
			// failed last time. An asset is parsed from the app's assets. Anything else is fetched
			// over HTTP. With no pending item the progress dialog is removed.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Avoid refetching from the same server unless the html has changed
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						RemoteTrackInfoTask.ResolveListener listener = new RemoteTrackInfoTask.ResolveListener() {
							@Override
							public void onResolved(ResolvedTrack result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
								// The stream's status page gave nothing, so it is not asked again.
								lastBadHtml = item.uri;
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// After an earlier failure for this uri, the dialog shows the item without
						// status details.
						showTrackInfo(item, ResolvedTrack.empty());
					}
				} else {
					pendingItem = item;
					LoadCallback listener = new LoadCallback() {
						// A cancelled load clears the pending state and removes the progress
						// dialog, without showing info.
						public void onCancelled() {
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}

						@Override
						public void onLoaded(TrackInfo result) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							// A null result leaves the metadata fields empty; the title and the
							// description are the item's own.
							TrackInfo info = result != null ? result : TrackInfo.empty();
							trackInfoTitle = item.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					};
					// The asset path is the playlist folder joined to the item uri. For example,
					// folder "music" and uri "a.mp3" open "music/a.mp3". An empty or missing
					// folder uses the uri alone.
					if (item.isAsset()) {
						// Parse local file
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						pendingTask = task;
						try {
							String fileUrl = item.uri;
							String path;
							String playlistDir = playlist != null ? playlist.folder : null;
							if (playlistDir != null && !("".equals(playlistDir))) {
								path = playlistDir + "/" + fileUrl;
							} else {
								path = fileUrl;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Fetch the details
						HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Posted for the same reason: the dialog is removed only after its preparation
				// finishes.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service is
	 * on this playlist, so another playlist's playback leaves play showing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playVisible = false;
		boolean pauseVisible = false;
		if (playing && isPlayingThisPlaylist()) {
			// Show pause
			pauseVisible = true;
		} else {
			// Show play
			playVisible = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case MENU_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case MENU_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio27596_PlaylistManager.readStatus(Radio27596.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(3600L * 24L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedValues) {
		super.onRestoreInstanceState(savedValues);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		updateProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio27596_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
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
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setRingtone(int position, int type) {
		// Refused without mounted external storage, for live streams, or for a ringtone on a
		// device without a phone radio. Otherwise SetRingtoneService gets the item, the playlist
		// folder and the type.
		String missing = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(missing)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app216071.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.LOAD", null, this, Radio27596_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.SAVE", null, this, Radio27596_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The intent carries only the file name, so the playlist is handed over through the
		// manager's static slot before the service starts.
		Radio27596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private static final String PLAYLIST_FILENAME = "Radio27596_playlist.json";

	/**
	 * Applies the playlist manager's results. Loaded or expanded lists replace the activity's
	 * playlist with repeat OFF and the current order kept. The service then receives it if it was
	 * playing the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist = true;
				// Checked before the field is replaced, so the service is compared with the old
				// list. A bound service with no playlist counts as current; an unbound service
				// does not.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(Radio27596.this.playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaylistMode();
				Playlist playlist = Radio27596_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio27596.this.playlist = playlist;
					Radio27596.this.playlist.repeatMode = repeat;
					Radio27596.this.playlist.playbackOrder = order;
					syncServicePlaylist(Radio27596.this.playlist);
					refreshList();
					// A freshly loaded list is saved again at once. The expanded case skips this,
					// because the manager saves after expanding.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(Radio27596.this.playlist);	// give it the playlist
						audioService.playerType = 3;
					}
					updateProgress();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Start blinking the current time
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(Radio27596.this.playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaylistMode();
				Playlist playlist = Radio27596_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio27596.this.playlist = playlist;
					Radio27596.this.playlist.repeatMode = repeat;
					Radio27596.this.playlist.playbackOrder = order;
					syncServicePlaylist(Radio27596.this.playlist);
					refreshList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(Radio27596.this.playlist);	// give it the playlist
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// The STATUS extra must be an exact PlaylistStatus name, or valueOf throws
					// IllegalArgumentException. Only ERROR_EXPANDING acts, by stopping the refresh
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the animation
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the playlist, then restores the saved
	 * scroll row. A pending refresh plays row 0 when the service is stopped, or when it is paused
	 * on a different list. The cache pass follows in every case.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27596));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean areSame = playlist.matches(servicePlaylist);
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !areSame) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
		startCacheSync();
	}

	private Playlist.PlaybackOrder getPlaylistMode() {
		// The playlist's order, else the service's, else SEQUENTIAL.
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

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. The playback state and
	 * current index are saved when a playlist exists. commit() writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * The mode goes to the service, the playlist and the preferences file. A toast appears only
	 * with a description, so the menu paths, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = this.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * The service's playlist object is updated separately, because it need not be the same object
	 * as the activity's.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String description) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = mode;
		}
		SharedPreferences preferences = this.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Preference file and keys under which the shuffle and repeat choices are stored.
	 */
	private static final String PACKAGE = "com.mivorio.dev137436.app216071.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Reuses one toast, so rapid taps update its text instead of stacking toasts.
	 */
	private void showToast(String description) {
		if (description != null && description.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int textColor) {
		// A textColor of -1 takes the text colour from the toolbar theme. The accent starts as the
		// text colour and is replaced when the theme attribute resolves. The play, pause and stop
		// icons and both text views are then tinted.
		if (textColor == -1) {
			int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resid != 0) {
				this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
			}
		} else {
			this.toolbarTextColor = textColor;
		}
		this.toolbarAccentColor = toolbarTextColor;
		int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resid != 0) {
			this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), toolbarTextColor);
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTextColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTextColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds an empty playlist shell (id, order, repeat OFF, owner class), passes it through the
	 * manager's static slot, and gives the service the resource ids of the four track arrays. It
	 * asks for the result to be saved. The animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app216071.Radio27596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27596_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio27596.this);
		builder.id = "Radio27596/radio_playlist_216071_137436_27596";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();
		Playlist playlist = builder.build();
		Radio27596_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27596_track_files);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27596_track_titles);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27596_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27596_track_types);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Without a menu entry yet, the request is recorded in startProgress for onCreateOptionsMenu
	 * to honour.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * New track info is shown from the top of the dialog; onPrepareDialog fills the dialog's views
	 * when it is shown.
	 */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog of an earlier lookup, so the next showDialog builds it anew.
	 */
	void dismissTrackInfoDialog() {
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio27596_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Didn't actually inflate, hide the view
				stub.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = AppInfo.getDefaultColor(this);
		}

		boolean restartExpander = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a details fetch was interrupted by recreation.
			restartExpander = (pendingItem != null);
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
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		if (!Radio27596_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this, R.array.Radio27596_track_types, R.array.Radio27596_track_files);
			playlistExpandable = expandable;
			if (expandable) {
				needRefreshAction = true;
				// Load the saved playlist asynchronously
				long maxAge;
				// When the info dialog or a fetch is being restored, the load passes a maximum age
				// of 0. Otherwise it passes 86,400,000 ms, which is one day.
				if (showingTrackInfo || restartExpander) {
					maxAge = 0;
				} else {
					maxAge = 86400000;
				}
				loadPlaylist(maxAge);
			} else {
				// No playlist expander, build the playlist from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio27596.this);
				builder.id = "Radio27596/radio_playlist_216071_137436_27596";
				Playlist.PlaylistExpander loaded = builder.withTracks(this, R.array.Radio27596_track_files, R.array.Radio27596_track_titles, R.array.Radio27596_track_descriptions, R.array.Radio27596_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.playbackOrder = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Radio27596_track_types, R.array.Radio27596_track_files);
				playlistExpandable = expandable;
				// On a fresh start while the manager is busy, the refresh flags are computed here,
				// because no saved state supplies them.
				needRefreshAction = expandable;
			}
			if (Radio27596_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * A null uri never counts as new. Any uri other than the last failed one does.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Fills the info fields for a live stream and shows the dialog. The work is posted to the
	 * main-thread handler, so it runs there whichever thread calls. Pending fields are cleared
	 * first, so a cancel can no longer target the finished task.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
		// Clear instance fields, since they're not needed
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// Compared by reference against the empty result. A real result adds its
					// description under the title after a blank line, and builds the status block.
					if (track != null && track != ResolvedTrack.empty()) {
						String separator = System.getProperty("line.separator");
						if (track.getDescription().length() > 0) {
							trackInfoTitle = item.title + separator + separator + track.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// One line each for online or offline, current and unique listeners, peak,
						// maximum and bitrate, joined with the platform line separator. A nonzero
						// online value reads as online.
						trackInfoShoutcast = (track.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
								+ getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, track.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, track.maxListeners) + separator + getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the listening_to text for an item. For example, title "Song", artist "A", no album
	 * and year "1999" give "Song (A, 1999)". A stream appends a space and its uri. An empty title
	 * uses the uri, or an empty string when there is no uri.
	 */
	private String formatNowPlaying(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isStream()) {
					// Append the track URI
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27596_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
