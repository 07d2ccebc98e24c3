/*
 * An Android screen that lists radio tracks in a RecyclerView, plays them through a bound
 * AudioService and downloads them for offline play through a bound AudioCacheService. onStart
 * binds both services and registers broadcast receivers, and onStop saves the playlist, cancels
 * background work, unbinds and unregisters in turn. The playlist either comes straight from
 * resource arrays or is loaded, expanded and saved as a JSON file by Radio68155_PlaylistManager,
 * whose broadcasts replace the shared playlist field. After service, playlist or playback changes,
 * startCacheSync runs a CacheSyncTask that reconciles each track's cache entry with the file on
 * disk and the player, then redraws the list. Context menu entries lead to ringtone setting,
 * sharing, a track info dialog and download actions.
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

public class Radio68155
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener
  , PlaylistAdapter.ItemContextMenuListener
{
  /**
   * Background pass over the playlist that corrects cache records. It clears the downloaded mark
   * when the file is gone or caching is off, queues automatic downloads and rewrites each entry's
   * play state. It returns Boolean true when anything was written, so that onPostExecute redraws
   * the list. The activity field must be set before execute, as startCacheSync does.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync just before execute; doInBackground reads the activity's playlist and
     * both services from the worker thread through this reference.
     */
    Radio68155 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {
      // Index used only by the branch that has no audio service; the branch with a service keeps
      // its own counter i.
      int count = 0;
      boolean isChanged = false;

      if (activity.playlist != null && activity.cacheService != null) {
        // The value from CachePolicy.isCacheEnabled: when it is false, every entry marked
        // downloaded is rewritten below whether or not its file exists.
        boolean autoDelete = CachePolicy.isCacheEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Only when the service holds a matching playlist is its current item compared against
          // each track; otherwise AudioItem.empty() is compared, so no track counts as current.
          boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          int i = 0;

          // isCancelled is checked before each item, so a newer pass started by startCacheSync
          // stops this one between tracks rather than midway through one.
          while (i < n && !isCancelled()) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack(current);

              // Entries are read and corrected only for URLs the cache already knows; a track with
              // no cache entry skips straight to the play-state step below.
              if (activity.cacheService.contains(url)) {
                CacheItem ci = activity.cacheService.getItem(url);

                // A downloaded entry is marked with setBoolean(url, false) when caching is off or
                // the file at its cached path no longer exists. For example, with caching on and
                // the file deleted, isCachedFile returns false and the entry is rewritten.
                if (ci.downloaded && (!autoDelete || !isCachedFile(activity, url))) {
                  activity.cacheService.setBoolean(url, false);
                  isChanged = true;
                }

                // The state is read from the CacheItem taken before the setBoolean call, so a
                // rewrite above does not change which branch runs next.
                CacheItem.CacheState cs = ci.state;

                // With automatic download on, a QUEUED entry is passed to the cache service, but
                // only for items that report themselves downloadable and are not live streams.
                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                  // An entry still marked PLAYING or STREAMING is reset to STOPPED when this
                  // playlist is not the one playing or the track is not the current one, so stale
                  // play marks disappear after the player moves on.
                  if (!isPlaylistPlaying || !isCurrent) {
                    activity.cacheService.setType(url, CacheItem.CacheState.STOPPED);
                    isChanged = true;
                  }
                }
              }

              // The current track of the active playlist takes its state from the service:
              // STREAMING or PLAYING while playing and PAUSED when paused. A stopped player writes
              // nothing here. This step runs even for URLs the cache did not contain.
              if (isPlaylistPlaying && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setType(url, CacheItem.CacheState.STREAMING);
                    isChanged = true;
                  }
                  else {
                    activity.cacheService.setType(url, CacheItem.CacheState.PLAYING);
                    isChanged = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setType(url, CacheItem.CacheState.PAUSED);
                  isChanged = true;
                }
              }
            }

            ++i;
          }
        }
        else {
          // Without a bound audio service only the downloaded marks are checked; play states are
          // left as they are.
          int n = activity.playlist.size();
          boolean result = false;

          while (count < n && !isCancelled()) {
            AudioItem item = activity.playlist.getItem(count);

            if (item != null) {
              String url = item.uri;

              if (activity.cacheService.contains(url)) {
                CacheItem ci = activity.cacheService.getItem(url);

                if (ci.downloaded && (!autoDelete || !isCachedFile(activity, url))) {
                  activity.cacheService.setBoolean(url, false);
                  result = true;
                }
              }
            }

            ++count;
          }

          // result carries the outcome of this loop alone, since isChanged is never set on this
          // path.
          isChanged = result;
        }
      }

      return Boolean.valueOf(isChanged);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list alone,
      // and a change redraws every row rather than single items.
      if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Looks up the cached file path for the URL with getString and reports whether that file
     * exists on disk; null or empty URLs and an unbound cache service give false.
     */
    private boolean isCachedFile(Radio68155 v, String url)
    {
      boolean result = false;

      if (v.cacheService != null && url != null && url.length() > 0) {
        String cachePath = v.cacheService.getString(url);
        File cacheFile = new File(cachePath);

        if (cacheFile.exists()) {
          result = true;
        }
      }

      return result;
    }
  }
  
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Shared with CacheSyncTask and the receivers, which read its adapter to redraw rows after state
   * changes.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list shown on screen. It may be replaced by the manager's copy after a load or expand, or
   * by the service's own instance when the service already holds a matching playlist.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Set when the cache service connects and left as is after a disconnect; cacheBound is the flag
   * that gates the cache pass.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * At most one pass is kept here; startCacheSync cancels the previous one before starting
   * another, and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheStore cacheManager;
  private View trackInfoView;
  /**
   * Scroll position inside the track info dialog, saved while that dialog shows and reapplied
   * after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is on screen; both of its dismiss paths set it back to false, and it
   * decides whether the saved playlist is reloaded with a zero age on recreation.
   */
  boolean showingTrackInfo;
  int themeColor;
  private String statusText;
  /**
   * The track whose info is being fetched for the progress dialog; it survives recreation through
   * the saved state so onPrepareDialog can restart the fetch.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch, kept so that cancelling the progress dialog or destroying the screen
   * can cancel it.
   */
  Cancellable trackInfoTask;
  /**
   * A stream URI compared by isNewHtml; an item whose URI equals it skips the remote fetch and
   * shows empty info at once.
   */
  volatile String lastBadHtml;
  /**
   * Together with pendingTrackIndex, -1 means no ringtone, notification or alarm request waits for
   * a permission answer.
   */
  private int pendingRequestCode;
  private int pendingTrackIndex;
  private PlayerMode playbackType;
  private Toast toast;
  private int toolbarColor;
  private ImageButton playButton;
  private int primaryColor;
  private int secondaryColor;
  /**
   * Paired with bindPending: a bind is started only when neither is set, so repeated onStart calls
   * do not bind twice before the connection callback runs.
   */
  private boolean serviceBound;
  private boolean bindPending;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Whether the track list is expandable by the playlist manager; when true, the playlist is
   * loaded, saved and refreshed through Radio68155_PlaylistManager.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is started once the service is bound or the list is redrawn, and the
   * flag is then cleared.
   */
  private boolean pendingTrackRefresh;
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareActionVisible;
  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu reads it
   * and expands the refresh item then.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; it is saved across recreation.
   */
  private boolean refreshNeeded;
  /**
   * The visibility the next blink tick applies to the time view; it flips after each tick.
   */
  private boolean blinkVisible;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Created in the constructor on the thread that builds the activity, so posted runnables run on
   * the UI thread.
   */
  private final Handler uiHandler;
  private RepeatingTask blinkTimer;
  /**
   * Self-reposting runnable that refreshes the seek bar and time text each second while the
   * service plays.
   */
  private Runnable progressUpdater;
  /**
   * Screen rotation read in onCreate; -1 until a display is found.
   */
  private int lastRotation;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private static boolean firstRun;
  /**
   * Shared helper used by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper parentChecker;
	
  static {
    Radio68155.firstRun = true;
    Radio68155.parentChecker = new MivorioActivity.ActivityHelper();
  }
  
  /**
   * Sets the -1 defaults and builds the two service connections, the blink timer and the progress
   * runnable, all of which read this activity's fields at call time.
   */
  public Radio68155() {
    super();
    // -1 means no theme colour yet; onCreate then replaces it with the app's default colour.
    this.themeColor = -1;
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
    this.playbackType = PlayerMode.STREAM;
    this.toast = null;
    // Both colours start at the same fixed value until applyThemeColor sets them from the theme or
    // the toolbar swatch.
    this.primaryColor = -536870913;
    this.secondaryColor = -536870913;
    this.serviceBound = false;
    this.bindPending = false;
    this.ringtoneMenuEnabled = true;
    this.notificationMenuEnabled = true;
    this.alarmMenuEnabled = true;
    this.shareMenuEnabled = true;
    this.shareActionVisible = true;
    this.blinkVisible = false;
    this.uiHandler = new Handler();
    this.lastRotation = -1;
    // Handles the audio service connecting: it stores the service, refreshes the controls, shares
    // the playlist between screen and service and then tries to start the cache pass.
    this.audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
        // The service is reached through a reference held by the binder, so this cast expects a
        // ServiceBinder from AudioService.
        Radio68155.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        Radio68155.this.serviceBound = true;
        Radio68155.this.updateProgressDisplay();

        // A service paused on this playlist makes the time view blink straight away, as the Paused
        // broadcast would.
        if (Radio68155.this.audioService != null && Radio68155.this.isPlayingCurrentPlaylist()
            && Radio68155.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (Radio68155.this.blinkTimer != null) {
            Radio68155.this.blinkTimer.start();
          }
        }

        // If the service already holds a non-empty playlist that matches this one, the screen
        // adopts the service's instance so both work on one object, and the adapter is pointed at
        // it too. If the service has no playlist or an empty one, this playlist is handed over. A
        // different non-empty playlist in the service is left untouched.
        if (Radio68155.this.playlist != null && Radio68155.this.audioService != null) {
          Playlist pl = Radio68155.this.audioService.getPlaylist();

          if (pl != null && pl.size() != 0) {
            if (Radio68155.this.playlist.matches(pl)) {
              Radio68155.this.playlist = pl;
              Radio68155.this.audioService.playerType = 3;
              Radio68155.this.audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) Radio68155.this.recyclerView.getAdapter();

              if (adapter != null) {
                adapter.setPlaylist(pl);
              }
            }
          }
          else {
            Radio68155.this.audioService.setPlaylist(Radio68155.this.playlist);
            Radio68155.this.audioService.playerType = 3;
            Radio68155.this.audioService.setAutoPlay(false);
          }

          // Runs only after the playlist sharing above, so track 0 plays from the playlist the
          // service now holds.
          if (Radio68155.this.pendingTrackRefresh) {
            Radio68155.this.playTrack(0);
            Radio68155.this.pendingTrackRefresh = false;
          }
        }
        // startCacheSync does nothing until both services are bound and a playlist exists, so
        // whichever connection arrives last starts the pass.
        Radio68155.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName component) {
        Radio68155.this.serviceBound = false;
      }
    };
    // Handles the cache service connecting; the named cache file is selected before the first pass
    // so that pass reads this screen's records.
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName component, IBinder binder) {
        Radio68155.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        Radio68155.this.cacheBound = true;
        Radio68155.this.cacheService.switchCache("Radio68155_cache.dat");
        Radio68155.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName component) {
        // Only the bound flag and cacheManager are reset; cacheService keeps its reference.
        Radio68155.this.cacheBound = false;
        Radio68155.this.cacheManager = null;
      }
    };
    // Toggles the time view each tick while playback is paused. blinkVisible starts false, so the
    // first tick hides the view, the next shows it, and so on; stopping the timer elsewhere is
    // always paired with forcing the view visible.
    this.blinkTimer =
      new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
          if (Radio68155.this.currentTimeView != null) {
            if (Radio68155.this.blinkVisible) {
              Radio68155.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
              Radio68155.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Radio68155.this.blinkVisible = !Radio68155.this.blinkVisible;
          }
        }
      });
    // Reads duration and position from the service into the seek bar and time text, then reposts
    // itself after 1000 ms only while the service is playing, so the loop ends by itself after a
    // pause or stop.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Radio68155.this.audioService != null) {
          if (Radio68155.this.seekBar != null) {
            Radio68155.this.seekBar.setMax(Radio68155.this.audioService.getDuration());
            int position = Radio68155.this.audioService.getPosition();

            // A position of -1 means the service has none; the time text shows 0:00 instead of a
            // formatted value.
            if (position != -1) {
              Radio68155.this.seekBar.setProgress(position);
              String timestr = TimeFormatter.format(position);

              Radio68155.this.setTimeText(timestr);
            }
            else {
              Radio68155.this.seekBar.setProgress(position);
              Radio68155.this.setTimeText("0:00");
            }

            if (Radio68155.this.audioService.isPlaying()) {
              Radio68155.this.seekBar.postDelayed(Radio68155.this.progressUpdater, 1000L);
            }
          }
          else {
            int position = Radio68155.this.audioService.getPosition();

            if (position != -1) {
              String timestr = TimeFormatter.format(position);

              Radio68155.this.setTimeText(timestr);
            }
            else {
              Radio68155.this.setTimeText("0:00");
            }

            if (Radio68155.this.audioService.isPlaying()) {
              Radio68155.this.currentTimeView.postDelayed(Radio68155.this.progressUpdater, 1000L);
            }
          }
        }
      }
    };
  }
  
  /**
   * Negative indexes are ignored; any other index starts that track through playTrack.
   */
  @Override
  public final void onItemClick(int index) {
    if (index >= 0) {
      this.playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices that report a phone radio, matching the
      // check setTrackAs makes.
      if (this.ringtoneMenuEnabled && this.hasCellularRadio()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }

      // A remote file can be downloaded for offline play; the cache tells which step it is at.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Without a bound cache service an empty CacheItem is used, so the item is offered both
        // download entries.
        CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.uri) : CacheItem.empty();

        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (cacheItem.downloaded) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio68155_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable() {
    // Decided by the shared static helper with the key "material".
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the return from the system write-settings screen opened by
   * requestWriteSettings. If the permission is now held and a request is pending, requestSaveTrack
   * continues with the storage permission; if not, the pending request is dropped. Other codes go
   * only to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when asking for the write settings permission
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.requestSaveTrack(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the transport and mode buttons. Play, pause and stop need the bound service; previous
   * and next fall back to moving the local selection when the service is not on this playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play first hands this playlist to the service, then starts the play action at the
          // playlist's current index, or 0 when there is no playlist, with player type 3.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this playlist the step goes to the service; otherwise only the
        // on-screen selection moves and the list is redrawn, without starting playback.
        if (this.isPlayingCurrentPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (this.isPlayingCurrentPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current order, and the toast
        // text reports the new state.
        if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
          this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

        // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS.
        switch (repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Handles a chosen context menu entry. The item id is the row position, and -1 marks an item
   * that was not built by onItemContextMenu, which goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // Group numbers match those set in onItemContextMenu: 1 ringtone, 2 notification, 3
    // alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel the download and
    // 19 delete the downloaded file.
    switch (item.getGroupId()) {
      // Ringtone, notification and alarm share one flow: without the system write-settings
      // permission they ask for it first, carrying the request code and row; with it,
      // requestSaveTrack checks storage permission next.
      case 1:
        if (this.ringtoneMenuEnabled) {
          if (this.canWriteSettings()) {
            this.requestSaveTrack(1, position);
            break;
          }

          this.requestWriteSettings(1, position);
        }
        break;
      case 2:
        if (this.notificationMenuEnabled) {
          if (this.canWriteSettings()) {
            this.requestSaveTrack(2, position);
            break;
          }

          this.requestWriteSettings(2, position);
        }
        break;
      case 3:
        if (this.alarmMenuEnabled) {
          if (this.canWriteSettings()) {
            this.requestSaveTrack(3, position);
            break;
          }

          this.requestWriteSettings(3, position);
        }
        break;
      // The share text is built from the selected row's item. When the item or playlist is
      // missing, a toast explains it and no chooser opens.
      case 4:
        if (this.shareMenuEnabled) {
          Intent shareIntent;

          if (playlist != null) {
            AudioItem item1 = playlist.getItem(position);

            if (item1 != null) {
              String text = buildNowPlayingText(item1);

              if (text.length() == 0) {
                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }

          if (shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      case 6:
        if (this.playlist != null) {
          AudioItem item2 = this.playlist.getItem(position);

          if (item2 != null) {
            // The item is stored before the progress dialog opens, because onPrepareDialog for
            // dialog 3 reads it to start the fetch.
            this.pendingTrackInfoItem = item2;
            this.showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem item2 = this.playlist.getItem(position);

          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // A bound service downloads with autoplay set; otherwise the DOWNLOAD intent carries
            // AUTOPLAY true, which the cache receiver uses to start the track once the file
            // arrives.
            if (this.cacheService != null) {
              this.cacheService.download(item2.uri, false, true);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item2.uri);
              downloadIntent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
              this.startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem item2 = this.playlist.getItem(position);

          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // Plain download: the same two routes as above, with autoplay off so the track does
            // not start when the download ends.
            if (this.cacheService != null) {
              this.cacheService.download(item2.uri, false, false);
              break;
            }

            Intent downloadIntent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
                null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item2.uri);
            downloadIntent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it the entry does nothing.
        if (this.playlist != null && this.cacheService != null) {
          AudioItem item2 = this.playlist.getItem(position);

          if (item2 != null) {
            this.cacheService.cancelDownload(item2.uri);
          }
        }
        break;
      // Groups 14 and 15 both start the track at the selected position.
      case 14:
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service plays this playlist and the selected row is its
      // current track; other rows are ignored.
      case 16:
        if (this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if (this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // For the current track of the playing playlist the service player is released and the cache
      // entry's value is set to 0 with setInt. For other rows only the cache entry is written,
      // which needs the cache service; the list is redrawn when anything was written.
      case 18:
        if (this.audioService != null && this.playlist != null) {
          boolean isChanged;

          if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.releasePlayer();

            if (this.cacheService != null) {
              this.cacheService.setInt(this.playlist.getItemUri(position), 0);
            }

            isChanged = true;
          }
          else if (this.cacheService != null) {
            this.cacheService.setInt(this.playlist.getItemUri(position), 0);
            isChanged = true;
          }
          else {
            isChanged = false;
          }

          if (isChanged) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // A bound cache service deletes the downloaded file directly; otherwise a DELETE intent is
        // sent to start the service with the URI.
        if (this.playlist != null) {
          AudioItem item3 = this.playlist.getItem(position);

          if (item3 != null) {
            if (this.cacheService != null) {
              this.cacheService.deleteItem(item3.uri);
              break;
            }

            Intent intent_delete = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE",
                null, this.getApplicationContext(), AudioCacheService.class);

            intent_delete.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item3.uri);
            this.startService(intent_delete);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }
  
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    setToolbarTitle(R.string.Radio68155_activity_title);

    ViewStub ctrlStub = (ViewStub) findViewById(R.id.music_controls);

    if (ctrlStub != null) {
      ctrlStub.setLayoutResource(R.layout.radio_controls);
      // Passing -1, the platform's no-id value, lets the inflated layout keep its own root id.
      ctrlStub.setInflatedId(-1);
      View content = ctrlStub.inflate();

      if (content == null) {
        ctrlStub.setVisibility(View.GONE);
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
    // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getDefaultColor(this);
    }

    boolean savedShowingInfo = false;

    // Restores the keys written by onSaveInstanceState; a restored status text is put back on the
    // title view at once.
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");

      // A saved pending item means an info fetch was running, which also counts as showing info
      // for the load age below.
      if (pendingTrackInfoItem != null) {
        savedShowingInfo = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

      statusText = savedState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    pendingTrackRefresh = false;

    boolean isChanged = false;

    // When the manager is idle, an expandable list is loaded from its saved file. The maximum age
    // is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day, unless the info dialog was open or
    // being fetched, in which case 0 is passed.
    if (!Radio68155_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Radio68155_track_types,
                                                 R.array.Radio68155_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;

        long maxage = 0;

        if (!showingTrackInfo && !savedShowingInfo) {
          maxage = 86400000L;
        }

        loadPlaylist(maxage);
      }
      else {
        // A fixed list is built directly from the track files, titles, descriptions and types
        // arrays with the stored shuffle order and repeat off.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Radio68155/radio_playlist_216071_137436_68155";
        builder = builder.withTracks(this,
                                     R.array.Radio68155_track_files,
                                     R.array.Radio68155_track_titles,
                                     R.array.Radio68155_track_descriptions,
                                     R.array.Radio68155_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        playlist = builder.build();
        isChanged = true;
      }
    }
    else {
      // With the manager already loading, only a fresh launch recomputes whether the list is
      // expandable, and an expansion in progress shows the refresh spinner.
      if (savedState == null) {
        refreshNeeded = Playlist.isExpandable(this,
                                              R.array.Radio68155_track_types,
                                              R.array.Radio68155_track_files);
        playlistExpandable = refreshNeeded;
      }

      if (Radio68155_PlaylistManager.isExpanding(this)) {
        showRefreshIcon();
      }
    }

    if (isChanged) {
      refreshPlaylistView();
    }

    // The hardware volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // getSystemService("window") returns the WindowManager; the current rotation is kept in
    // lastRotation.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take colours from the toolbar theme.
    applyThemeColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;

    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can fill it and
        // read its scroll position.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                Radio68155.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Radio68155.this.showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        result = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one; nothing happens here when no task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Radio68155.this.trackInfoTask != null) {
              Radio68155.this.trackInfoTask.cancel(true);
              Radio68155.this.trackInfoTask = null;
              Radio68155.this.pendingTrackInfoItem = null;
              Radio68155.this.removeDialog(3);
            }
          }
        });
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (this.shareActionVisible) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (this.refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // A spinner request made before the menu existed is applied now that the refresh item can be
      // found.
      if (startProgressWhenReady) {
        showRefreshIcon();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.share:
      {
        // Sharing prefers the service: its title unless empty or the no_track text, followed by a
        // space and the URI for streams. Without a service track, the playlist's current item is
        // used. If nothing gave text, the app name fills the template.
        String text = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          AudioItem current = audioService.getCurrentItem();

          if (current != null && current.isStream()) {
            if (text.length() > 0) {
              text = text + " ";
            }

            text = text + current.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(this.playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
      }
      break;
      case R.id.stop:
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
      }
      break;
      case R.id.refresh:
      {
        // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
        // scroll back to it.
        savePlaylistPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
      }
      break;
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
      }
      break;
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
      }
      break;
      case R.id.repeat_mode_off:
      {
        handled = false;

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_single:
      {
        handled = false;

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_all:
      {
        handled = false;

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      }
      break;
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistPosition();
    retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          // A missing or empty title shows the track_has_no_title text; the other sections are
          // hidden entirely when their string is empty.
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleView.setText(this.trackInfoTitle);
          }
          else {
            titleView.setText(this.getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

            // The scroll is posted so it runs after the dialog has laid out its text; an immediate
            // scrollTo would act on an empty layout.
            if (sv != null) {
              sv.post(new Runnable() {
                @Override
                public final void run() {
                  sv.scrollTo(0, Radio68155.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Live streams fetch remote info unless their URI equals lastBadHtml, in which case empty
      // info is shown at once. Other items read tags from a bundled asset or over HTTP, with
      // results going to the callback object built from this activity and the item.
      final AudioItem item = this.pendingTrackInfoItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          if (this.isNewHtml(item.uri)) {
            this.pendingTrackInfoItem = item;

            RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new Radio68155$15(this, item));

            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
          }
          else {
            this.showTrackInfo(item, ResolvedTrack.empty());
          }
        }
        else {
          this.pendingTrackInfoItem = item;

          LoadCallback callbacks = new Radio68155$16(this, item);

          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
            this.trackInfoTask = assetTask;

            try {
              String fileName = item.uri;
              String folderName = this.playlist != null ? this.playlist.folder : null;
              // Assets are opened under the playlist folder when it is set: folder "tracks" and
              // file "a.mp3" open "tracks/a.mp3"; an empty folder opens "a.mp3".
              String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;

              assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
            }
            catch (IOException e) {
              // On a failed open the fetch is dropped and the info dialog shows empty info; the
              // post delays this until onPrepareDialog has returned.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;

              if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio68155.this.showTrackInfo(item, ResolvedTrack.empty());
                  }
                });
              }
            }
          }
          else {
            HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(callbacks);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.uiHandler != null) {
        this.uiHandler.post(new Runnable() {
          @Override
          public final void run() {
            Radio68155.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAs(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAs(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAs(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio68155_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if (this.showingTrackInfo && this.trackInfoView != null) {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);

      if (sv != null) {
        this.trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    this.playbackType = PodcastPreferences.getPlayMode(this);

    if (!this.serviceBound && !this.bindPending) {
      // bindPending is set before bindService, so a second onStart before the connection callback
      // does not bind again.
      this.bindPending = true;
      Intent intent_bind =
          new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);

      intent_bind.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
      this.bindService(intent_bind, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBound) {
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();

      if (this.ringtoneReceiver != null) {
        this.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();

      if (this.playlistReceiver != null) {
        this.registerReceiver(this.playlistReceiver, filter);
      }
    }

    if (this.cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.registerReceiver(this.cacheReceiver, filter);
    }

    // onStop drops the seek bar reference, so it is looked up again here before the controls are
    // refreshed.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    this.updateProgressDisplay();
  }
  
  @Override
  protected void onStop() {
    super.onStop();

    if (this.playlistExpandable && !Radio68155_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (this.serviceBound) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }

    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    if (this.cacheReceiver != null) {
      this.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    // Stopping the blink leaves the time view visible, whichever phase the timer was in.
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();

      if (this.currentTimeView != null) {
        this.currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    // Cached view references are dropped so later calls look the views up again.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshIcon();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Builds share text in the form "title (artist, album, year)" with only the non-empty parts, for
   * example title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Streams add
   * a space and the URI. Without a title the URI alone is used. The result is always passed
   * through the listening_to string, with "" for a null track.
   */
  private String buildNowPlayingText(AudioItem track) {
    String text = "";

    if (track != null) {
      String title = track.title;

      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }

        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }

        if (year != null && year.length() > 0) {
          hasYear = true;
        }

        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";

          if (hasArtist) {
            title = title + artist;

            if (hasAlbum) {
              title = title + ", " + album;
            }

            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasAlbum) {
            title = title + album;

            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year;
          }

          title = title + ")";
        }

        if (track.isStream()) {
          if (title.length() > 0) {
            title = title + " ";
          }

          title = title + track.uri;
        }

        text = title;
      } else {
        String url = track.uri;

        if (url != null && url.length() > 0) {
          text = track.uri;
        }
      }
    }

    text = this.getString(R.string.listening_to, text);

    return text;
  }
	
  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    String name = "Radio".toLowerCase() + "_event";

    return name;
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
   * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist with
   * repeat off and the stored shuffle order. NOT_LOADED starts an expansion, and an ERROR with
   * status ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the playlist is replaced: true when the service is bound and either
        // holds no playlist or holds one that matches the old list, which decides whether the new
        // list goes to the service.
        boolean isPlaying = !(Radio68155.this.audioService == null
            || Radio68155.this.audioService.getPlaylist() != null
            && !Radio68155.this.audioService.getPlaylist().matches(Radio68155.this.playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder shuffleMode = Radio68155.this.getShuffleMode();
        Playlist playlist = Radio68155_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Radio68155.this.playlist = playlist;
          Radio68155.this.playlist.repeatMode = repeatMode;
          Radio68155.this.playlist.playbackOrder = shuffleMode;
          // Syncing first keeps the service's current track selected in the new list; the list is
          // then redrawn and written back to the file.
          Radio68155.this.syncServicePlaylist(Radio68155.this.playlist);
          Radio68155.this.refreshPlaylistView();
          Radio68155.this.savePlaylist();

          if (isPlaying) {
            Radio68155.this.audioService.setPlaylist(Radio68155.this.playlist);
            Radio68155.this.audioService.playerType = 3;
          }

          Radio68155.this.updateProgressDisplay();

          if (Radio68155.this.audioService != null && Radio68155.this.isPlayingCurrentPlaylist()
              && Radio68155.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (Radio68155.this.blinkTimer != null) {
              Radio68155.this.blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio68155.this.expandPlaylist();
      }
      else if ("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same test as for LOADED; an expanded list is not saved here, since expandPlaylist
        // already asks the manager to save after expanding.
        boolean isPlaying = !(Radio68155.this.audioService == null
            || Radio68155.this.audioService.getPlaylist() != null
            && !Radio68155.this.audioService.getPlaylist().matches(Radio68155.this.playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder shuffleMode = Radio68155.this.getShuffleMode();
        Playlist playlist = Radio68155_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Radio68155.this.playlist = playlist;
          Radio68155.this.playlist.repeatMode = repeatMode;
          Radio68155.this.playlist.playbackOrder = shuffleMode;
          Radio68155.this.syncServicePlaylist(Radio68155.this.playlist);
          Radio68155.this.refreshPlaylistView();

          if (isPlaying) {
            Radio68155.this.audioService.setPlaylist(Radio68155.this.playlist);
            Radio68155.this.audioService.playerType = 3;
          }
        }

        // The spinner is hidden even when the manager returned no playlist.
        Radio68155.this.hideRefreshIcon();
      }
      else if (!"com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");

        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              Radio68155.this.hideRefreshIcon();
              break;
            default:
              break;
          }
        }
      }
    }
  }
	
  /**
   * Any cache broadcast redraws the whole list, so download progress and state show without
   * per-row tracking.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      RecyclerView.Adapter adapter = Radio68155.this.recyclerView.getAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      // A download asked for with "download and play" starts its track once the file is there.
      if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
          && intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false)
          && Radio68155.this.playlist != null) {
        int index = Radio68155.this.playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));

        if (Radio68155.this.playlist.isValidIndex(index)) {
          Radio68155.this.playTrack(index);
        }
      }
    }
  }
	
  /**
   * Reacts to service broadcasts only while the service plays this playlist, so broadcasts about
   * another screen's playlist leave these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (Radio68155.this.isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
          // A state extra that is missing or is not a PlaybackState name is ignored.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
          if (playbackState == null) {
            return;
          }

          switch (playbackState) {
            // Preparing shows the track title and the pause button and resets the seek bar and
            // time to zero, stopping any blink.
            case Preparing:
              if (Radio68155.this.audioService != null) {
                Radio68155.this.setTrackTitle(Radio68155.this.audioService.getTitle());
              }

              Radio68155.this.updatePlayPauseButtons(true);

              if (Radio68155.this.blinkTimer != null && Radio68155.this.currentTimeView != null) {
                Radio68155.this.blinkTimer.stop();
                Radio68155.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if (Radio68155.this.seekBar != null) {
                Radio68155.this.seekBar.setProgress(0);
              }

              Radio68155.this.setTimeText("0:00");
              break;
            // Stopped resets position and buttons; the title is cleared unless it already shows
            // the no_track text.
            case Stopped:
              if (Radio68155.this.seekBar == null) {
                Radio68155.this.seekBar = (SeekBar) Radio68155.this.findViewById(R.id.seekbar);
              }

              if (Radio68155.this.seekBar != null) {
                Radio68155.this.seekBar.setProgress(0);
              }

              Radio68155.this.setTimeText("0:00");
              Radio68155.this.updatePlayPauseButtons(false);

              if (Radio68155.this.blinkTimer != null && Radio68155.this.currentTimeView != null) {
                Radio68155.this.blinkTimer.stop();
                Radio68155.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              if (Radio68155.this.statusText != null && !Radio68155.this.statusText.equals(Radio68155.this.getString(R.string.no_track))) {
                Radio68155.this.setTrackTitle("");
              }
              break;
            // Playing restarts the progress loop through updateProgressDisplay and stops the
            // blink.
            case Playing:
              Radio68155.this.updateProgressDisplay();
              Radio68155.this.updatePlayPauseButtons(true);

              if (Radio68155.this.blinkTimer != null && Radio68155.this.currentTimeView != null) {
                Radio68155.this.blinkTimer.stop();
                Radio68155.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              Radio68155.this.updatePlayPauseButtons(false);

              if (Radio68155.this.blinkTimer != null) {
                Radio68155.this.blinkTimer.start();
              }
              break;
            default:
              break;
          }
          // Every state change reruns the cache pass and redraws the rows, so the play marks
          // follow the player.
          Radio68155.this.startCacheSync();

          RecyclerView.Adapter adapter = Radio68155.this.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
          // The seek bar maximum is refreshed from the service duration before the new position is
          // set.
          if (Radio68155.this.seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);

            Radio68155.this.seekBar.setMax(Radio68155.this.audioService.getDuration());
            Radio68155.this.seekBar.setProgress(position);

            String timestr = TimeFormatter.format(position);

            Radio68155.this.setTimeText(timestr);
          }
          else {
            int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);

            String timestr = TimeFormatter.format(position);

            Radio68155.this.setTimeText(timestr);
          }
        }
        else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Empty text becomes no_track. While the service is stopped and the title shows anything
          // other than no_track, the new text is replaced by "" so a stopped player shows no stale
          // title.
          String text = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");

          if (text == null || text.length() == 0) {
            text = Radio68155.this.getString(R.string.no_track);
          }
          else if (Radio68155.this.audioService != null
              && Radio68155.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (Radio68155.this.statusText != null && !Radio68155.this.statusText.equals(Radio68155.this.getString(R.string.no_track))) {
              text = "";
            }
          }

          Radio68155.this.setTrackTitle(text);
        }
        else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
          String error_message = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");

          if (error_message != null) {
            Radio68155.this.setTrackTitle(error_message);
          }
        }
      }
    }
  }
		
  /**
   * Ensures the storage permission before setting a track as ringtone, notification or alarm. If a
   * rationale is due, a dialog explains it first and OK requests the permission with the stored
   * code. The answer then lands in onRequestPermissionsResult. With the permission held, codes 1,
   * 2 and 3 become setTrackAs types 1, 2 and 4.
   */
  private void requestSaveTrack(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String ringtone_permission_message = this.getString(R.string.file_save_permission_request);

        this.showPermissionDialog(ringtone_permission_message, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio68155.this.pendingRequestCode = -1;
                Radio68155.this.pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                String[] permissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

                ActivityCompat.requestPermissions(Radio68155.this, permissions, Radio68155.this.pendingRequestCode);
                break;
              default:
                Radio68155.this.pendingRequestCode = -1;
                Radio68155.this.pendingTrackIndex = -1;
                break;
            }
          }
        },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              Radio68155.this.pendingRequestCode = -1;
              Radio68155.this.pendingTrackIndex = -1;
            }
          });
      }
      else {
        String[] permissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

        ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
    }
    else {
      switch (requestCode) {
        case 1:
          this.setTrackAs(trackIndex, 1);
          break;
        case 2:
          this.setTrackAs(trackIndex, 2);
          break;
        case 3:
          this.setTrackAs(trackIndex, 4);
          break;
        default:
          break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist; the maximum age in milliseconds is
   * passed through, and the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent load_intent = new Intent("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.LOAD", null, this, Radio68155_PlaylistManager.class);

    load_intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio68155_playlist.json");
    load_intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(load_intent);
  }

  /**
   * Fills the info fields and shows dialog 2 on the UI thread after the fetch ends. The task and
   * pending item are cleared first, so a recreation that follows does not restart the fetch.
   */
  void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;

    if (this.uiHandler != null) {
      this.uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          Radio68155.this.removeDialog(3);

          String desc_text;

          // With resolved info, the title gets two line separators and the description appended
          // when there is one. The shoutcast section lists online status, current and unique
          // listeners, peak, maximum and bitrate, one per line.
          if (info != null && info != ResolvedTrack.empty()) {
            String gender_apos = System.getProperty("line.separator");

            desc_text = info.getDescription();

            if (desc_text.length() > 0) {
              Radio68155.this.trackInfoTitle = item.title + gender_apos + gender_apos + desc_text;
            }
            else {
              Radio68155.this.trackInfoTitle = item.title;
            }

            Radio68155.this.trackInfoShoutcast =
              "" + (info.online != 0 ? Radio68155.this.getString(R.string.metadata_status_online) : Radio68155.this.getString(R.string.metadata_status_offline)) + gender_apos + Radio68155.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + gender_apos + Radio68155.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + gender_apos + Radio68155.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + gender_apos + Radio68155.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
          }
          else {
            Radio68155.this.trackInfoTitle = item.title;
            Radio68155.this.trackInfoShoutcast = "";
          }

          // Artist, album and year are set empty, so onPrepareDialog hides those sections for this
          // item.
          Radio68155.this.trackInfoArtist = "";
          Radio68155.this.trackInfoAlbum = "";
          Radio68155.this.trackInfoYear = "";
          Radio68155.this.trackInfoDescription = item.description;
          Radio68155.this.trackInfoScrollY = 0;

          int dialogId = 2;

          Radio68155.this.showingTrackInfo = true;
          Radio68155.this.showDialog(dialogId);
          Radio68155.this.isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Sets the order on both the screen's playlist and the service's, which may be separate objects,
   * and stores its name under PLAYLIST_MODE with a synchronous commit. A toast appears only for
   * non-empty text.
   */
  private void setShuffleMode(Playlist.PlaybackOrder order, String notification_text) {
    if (this.playlist != null) {
      this.playlist.playbackOrder = order;
    }

    Playlist service_playlist = null;

    if (this.audioService != null) {
      service_playlist = this.audioService.getPlaylist();
    }

    if (service_playlist != null) {
      service_playlist.playbackOrder = order;
    }

    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", order.name());
        prefsEditor.commit();
      }
    }

    if (notification_text != null && notification_text.length() > 0) {
      this.showToast(notification_text);
    }
  }
  
  /**
   * Sets the repeat mode through the service and on the screen's playlist, then stores its name
   * under REPEAT_MODE in the same preferences file.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String notification_text) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if (notification_text != null && notification_text.length() > 0) {
      this.showToast(notification_text);
    }
  }
  
  /**
   * False for a null URI or one equal to lastBadHtml, true for any other.
   */
  private boolean isNewHtml(String html) {
    boolean isUrl = true;
    String badhtml = this.lastBadHtml;

    if (html == null || html.equals(badhtml)) {
      isUrl = false;
    }

    return isUrl;
  }
  
  /**
   * One listener serves both buttons; the callers tell OK from Cancel by the which argument.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible: pause only when playing is requested and the service
   * plays this playlist, play otherwise. Buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isVisible = false;

    if (playing && isPlayingCurrentPlaylist()) {
      isVisible = true;
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }

    if (this.playButton != null) {
      int visibility = View.GONE;

      if (!isVisible) {
        visibility = View.VISIBLE;
      }

      this.playButton.setVisibility(visibility);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      int visibility = View.GONE;

      if (isVisible) {
        visibility = View.VISIBLE;
      }

      this.pauseButton.setVisibility(visibility);
    }
  }
  
  /**
   * One Toast is reused, so quick repeated messages replace its text instead of queueing.
   */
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
  
  /**
   * Stores the pending request, then asks for the write-settings permission. OK opens the system
   * screen for this package with request code 50, which onActivityResult handles; Cancel or
   * dismissal drops the request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    String msg = this.getString(R.string.write_settings_permission_request);

    this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Radio68155.this.pendingRequestCode = -1;
            Radio68155.this.pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent manageWriteSettings =
                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            manageWriteSettings.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
            Radio68155.this.startActivityForResult(manageWriteSettings, 50);
            break;
          default:
            Radio68155.this.pendingRequestCode = -1;
            Radio68155.this.pendingTrackIndex = -1;
            break;
        }
      }
    },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Radio68155.this.pendingRequestCode = -1;
          Radio68155.this.pendingTrackIndex = -1;
        }
      });
  }
  
  /**
   * The time view is looked up on first use; if it is absent the text is dropped.
   */
  private void setTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * With -1 the primary colour comes from the toolbar theme's text colour, or stays as it was when
   * the theme attribute is 0; any other value is used as is. The secondary colour starts equal and
   * takes the theme accent when available. The buttons and texts are then tinted.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int theme_attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (theme_attr != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_attr));
      }
    }
    else {
      this.primaryColor = color;
    }

    this.secondaryColor = this.primaryColor;

    int toolbar_theme_attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (toolbar_theme_attr != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr), this.primaryColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);

    if (playView != null) {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);

    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);

    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }

    TextView nowTime = (TextView) findViewById(R.id.time_current);

    if (nowTime != null) {
      nowTime.setTextColor(this.primaryColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);

    if (stopView != null) {
      stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Needs mounted external storage, a playlist and a valid row. Live streams are refused, as is a
   * ringtone on a device without a phone radio; otherwise SetRingtoneService gets the item, the
   * playlist folder and the type.
   */
  private void setTrackAs(int trackIndex, int type) { // type = ringtone(1), notification(2) or alarm(4)
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item = null;

        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if (item != null) {
          boolean streaming = item.type.isLiveStream();

          if (streaming) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            boolean hasRadio = this.hasCellularRadio();

            if (!hasRadio && type == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", type);
              this.startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The text is kept in statusText even when the view is missing, so it is saved and restored with
   * the instance state.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;

    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Selects the track, hands the playlist to the service and starts the play action at that index.
   * The item is read from the adapter, so nothing plays without an adapter, an item at that index
   * or a bound service.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      Intent play_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      play_intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", trackIndex);
      this.startService(play_intent);

      // Dropping the cached title view lets updateProgressDisplay set the new title, since it
      // writes the title only when no view is cached.
      this.trackTitleView = null;

      // When unbound, the play intent also binds, and the connection callback then refreshes the
      // controls.
      if (!this.serviceBound) {
        this.bindPending = true;
        this.bindService(play_intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updateProgressDisplay();
      }
    }
  }

  /**
   * Only 1, 2 and 4 have names; any other type throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int ringtone_type) {
    String result;

    if (ringtone_type == 1) {
      result = this.getString(R.string.ringtone);
    }
    else if (ringtone_type == 2) {
      result = this.getString(R.string.notification_sound);
    }
    else if (ringtone_type == 4) {
      result = this.getString(R.string.alarm_sound);
    }
    else {
      throw new IllegalArgumentException("Invalid type: " + ringtone_type);
    }

    return result;
  }

  /**
   * Seeds the manager with a playlist built from this screen's id, order and owner without calling
   * withTracks, then asks it to expand from the resource arrays and save to the JSON file. The
   * spinner shows until PLAYLIST_EXPANDED or an expanding error arrives.
   */
  private void expandPlaylist() {
    Intent refreshIntent = new Intent("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68155_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.id = "Radio68155/radio_playlist_216071_137436_68155";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.playbackOrder = this.getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClass = this.getClass().getName();
    Radio68155_PlaylistManager.setCurrentPlaylist(builder.build());

    refreshIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68155_track_files);
    refreshIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68155_track_titles);
    refreshIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68155_track_descriptions);
    refreshIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68155_track_types);
    refreshIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio68155_playlist.json");
    refreshIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(refreshIntent);

    this.showRefreshIcon();
  }
  
  /**
   * The adapter is created once, with this activity as its click and context menu listener; later
   * calls only swap its playlist. The list then scrolls to the listIndex saved by
   * savePlaylistPosition.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                     playlist, R.layout.audio_list_row_radio68155));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);

      if (sp != null) {
        int index = sp.getInt("listIndex", 0);

        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(index);
        }
      }

      // A pending refresh plays track 0 only when the service is stopped, or paused on a different
      // playlist, so a paused track on this playlist is not replaced.
      if (this.pendingTrackRefresh && this.playlist != null && this.audioService != null) {
        boolean playlistMatches = this.playlist.matches(this.audioService.getPlaylist());

        if (this.audioService.isStopped() || (this.audioService.isPaused() &&
           !playlistMatches)) {
          this.playTrack(0);
        }

        this.pendingTrackRefresh = false;
      }
    }
    this.startCacheSync();
  }

  /**
   * Runs the cache pass once both services are bound and the playlist is there, cancelling a pass
   * still running.
   */
  private void startCacheSync() {
    if (this.serviceBound && this.cacheBound && this.playlist != null) {
      if (this.cacheSyncTask != null) {
        this.cacheSyncTask.cancel(true);
      }
      this.cacheSyncTask = new CacheSyncTask();
      this.cacheSyncTask.activity = this;
      this.cacheSyncTask.execute();
    }
  }
  
  /**
   * The order comes from the screen's playlist first, then the service, and SEQUENTIAL when
   * neither exists.
   */
  private Playlist.PlaybackOrder getShuffleMode() {
    Playlist.PlaybackOrder mode = null;

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.playbackOrder;
      } else if (this.audioService != null) {
        mode = this.audioService.getPlaybackOrder();
      } else {
        mode = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }

    return mode;
  }
  
  /**
   * Saves the first fully visible row, with -1 from the layout manager stored as 0, plus the
   * playlist's playback state name and current index.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (pos == -1) {
        pos = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", pos);

          if (this.playlist != null) {
            prefsEditor.putString("playerState", this.playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }
  
  /**
   * True whenever the service's playlist matches this one, whether or not it is playing at the
   * moment.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean is_current_playlist = false;

    if (this.audioService != null && this.playlist != null) {
      is_current_playlist = this.playlist.matches(this.audioService.getPlaylist());
    }

    return is_current_playlist;
  }
  
  /**
   * Devices below API 23 need no grant, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }
  
  /**
   * Devices where the TelephonyManager cannot be obtained count as having a radio.
   */
  private boolean hasCellularRadio() {
    boolean hasRadio = true;

    TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");

    if (tm != null) {
      int phoneType = tm.getPhoneType();
      hasRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasRadio;
  }
  
  /**
   * Without a menu item yet, the request is recorded in startProgressWhenReady for
   * onCreateOptionsMenu to apply.
   */
  private void showRefreshIcon() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }
  
  /**
   * Clearing startProgressWhenReady also drops any request still waiting for the menu.
   */
  private void hideRefreshIcon() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }
  
  /**
   * Acts only while the service plays this playlist. It sets the time from the service position,
   * with 0:00 for -1 or no track, and schedules progressUpdater one second ahead while playing.
   * The buttons are then set to match.
   */
  private void updateProgressDisplay() {
    if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getTitle());
        }

        int position = this.audioService.getPosition();

        if (position != -1) {
          String format = TimeFormatter.format(position);

          this.setTimeText(format);
        }
        else {
          String format = "0:00";

          this.setTimeText(format);
        }

        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else {
        String format = "0:00";

        this.setTimeText(format);
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist playlist) {
    if (this.audioService != null && playlist != null) {
      // When the service's playlist is a different object that does not match the new one, nothing
      // is handed over. A matching one keeps its index if that still points at the service's
      // current item; otherwise the item is looked up by identity, then by URI. For example,
      // current item at row 5 in the new list gives setCurrentIndex(5).
      Playlist audioPlaylist = this.audioService.getPlaylist();

      if (audioPlaylist != null) {
        Playlist.prepare();

        if (!audioPlaylist.isSameAs(this.playlist)) {
          if (!audioPlaylist.matches(playlist)) {
            return;
          }

          int playlistIndex = audioPlaylist.getCurrentIndex();

          if (playlistIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();

            if (item != null) {
              playlistIndex = playlist.indexOf(item);

              if (playlistIndex == -1) {
                playlistIndex = playlist.indexOfUri(item.uri);
              }
            }
            else {
              playlistIndex = -1;
            }
          }

          if (playlist.isValidIndex(playlistIndex)) {
            playlist.setCurrentIndex(playlistIndex);
          }
        }

        // The playback state is copied so the new list shows the same play state as the service
        // before it is handed over.
        playlist.playbackState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Makes this playlist the manager's current one and asks the manager to save it to the JSON
   * file; the PLAYLIST_SAVED answer needs no action from the receiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio68155.PlaylistManager.action.SAVE", null, this, Radio68155_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio68155_playlist.json");
    Radio68155_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }
}
