/*
 * Runs a playlist screen for streams and audio files: it lists tracks in a RecyclerView, drives
 * AudioService through start-service intents, and mirrors the service's state in the seek bar,
 * time text, title and play/pause buttons. The playlist comes from Radio27608_PlaylistManager,
 * which is started with LOAD, EXPAND or SAVE intents and answers through broadcasts that
 * PlaylistManagerReceiver applies. onStart binds AudioService and AudioCacheService and registers
 * four receivers, and onStop undoes each of these. CacheStateTask reconciles cache entries with
 * the player only once both bindings and a playlist exist. Row context menus set tracks as
 * ringtone, notification or alarm sounds behind permission checks, share them, show track details
 * or manage downloads.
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

/**
 * Acts as the click listener for the control buttons and as both listeners handed to
 * PlaylistAdapter in setupList. Row taps, row context menus and button presses therefore all
 * arrive in this one instance and act on its playlist, audioService and audioCacheService fields.
 */
public class Radio27608 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity
     * together with the "material" key and returns its answer unchanged.
     */
    private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background color last reported by onToolbarSwatchReady. It is stored only when that color is
     * not -1, and is then painted behind the music controls container.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTitleText, kept even when the title view is missing. It is
     * saved as "StatusText", reapplied in onCreate, and compared against the no_track string when
     * the service stops or reports new now-playing text.
     */
    private String statusText;
    /**
     * Service instance taken from the binder's serviceRef in onServiceConnected. It stays null
     * until the first connection and is set back to null in onDestroy, so most paths check it
     * before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and clears
     * the field, so a second onStart without an onStop cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and either onServiceDisconnected or
     * the unbind in onStop; startCacheState needs it together with audioServiceBound.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, download and delete requests fall back to
     * start-service intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent CacheStateTask. startCacheState cancels it before starting a replacement, and
     * onStop cancels and drops it, so at most one pass is kept referenced at a time.
     */
    private CacheStateTask cacheTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState records it only
     * while the dialog is showing, onCreate restores it, onPrepareDialog scrolls back to it, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog's sections. showTrackInfo fills them, and onPrepareDialog
     * hides every section whose field is null or empty. All of them travel through the instance
     * state bundle, so a recreated activity can rebuild the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details dialog 3 is fetching. It is set before showDialog(3) and cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy.
     * Saved as "GettingTrackInfo", it tells onCreate that a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup task for the pending item, kept so that the progress dialog's cancel and onDestroy
     * can call cancel(true) on it; showTrackInfo drops the reference once results arrive.
     */
    Cancellable trackInfoTask;
    /**
     * URI compared by isNewErrorHtml: a live stream whose URI equals it skips the remote lookup
     * and shows only its local details. It is saved and restored under "LastBad7Html", and
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding through Radio27608_PlaylistManager. It decides in
     * onCreate between loading the saved playlist and building one in place, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both a playlist and the service exist. The audio
     * connection or setupList consumes it and clears it, and onCreate always sets it false.
     */
    private boolean refreshOnStart;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the last options menu build, whose expanded action view serves as the busy
     * indicator. It is null before the menu exists and when needRefreshAction caused the item to
     * be removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh began before the menu existed, so that onCreateOptionsMenu expands
     * the action view once it finds the item. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate then loads the saved playlist with a zero maximum
     * age instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when the two
     * match, and by the manager's current playlist on a LOADED or EXPANDED broadcast, so code
     * should re-read the field rather than hold on to an old reference.
     */
    private Playlist playlist;
    private CacheStore cacheListener;
    /**
     * Looked up in onStart and resetProgress and nulled in onStop. While it is null, the progress
     * code updates only the time text.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not fetched yet; onCreate asks AppInfo for it. It is also passed when formatting
     * the app name for share text.
     */
    int defaultColor = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and playlist position, kept across
     * the asynchronous settings and storage permission steps. -1 in either means nothing is
     * pending, and every exit from those steps resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingSoundType = -1;
    /**
     * Play mode read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyThemeColor
     * overwrites it from the toolbar theme or from a given color.
     */
    private int themeColor = -536870913;
    /**
     * Accent derived by ThemeUtils from the toolbar theme with themeColor as the fallback, or
     * themeColor itself when the theme attribute resolves to 0.
     */
    private int themeColorAlt = -536870913;
    /**
     * audioServiceBound follows the audio connection's callbacks. bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all true here. Each one decides whether onItemContextMenu adds its entry
     * and whether onContextItemSelected acts on it; shareVisible instead decides whether the share
     * item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility that the next blinker tick applies to the time text; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Handler on the thread that creates the activity. showTrackInfo and the lookup fallbacks post
     * dialog work through it, so that work runs on that thread whichever thread calls them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Once the audio service connects, the UI is synced first, then the service and the activity
     * are made to share one playlist, and then the cache pass is tried.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef; the cast means this connection
            // only works with services that return a ServiceBinder.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Radio27608.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Radio27608.this.audioServiceBound = true;
            Radio27608.isStreamOnly();
            // Draws title, time and buttons right away instead of waiting for the next broadcast.
            // It does nothing unless the service is playing this playlist.
            Radio27608.this.updatePlaybackUi();
            // A paused session gets no progress updates, so the time text blinks to show the
            // pause, just as the Paused broadcast would make it do.
            if (Radio27608.this.audioService != null &&
                    Radio27608.this.isPlayingCurrentPlaylist() &&
                    Radio27608.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio27608.this.startBlinking();
            }
            // Three cases. If the service has no tracks, it takes this playlist. If the service's
            // playlist matches, the activity adopts the service's instance and points the adapter
            // at it, leaving both sides on one object with one current index. Otherwise the
            // service keeps its other playlist untouched.
            Playlist servicePlaylist;
            if (Radio27608.this.playlist != null &&
                    Radio27608.this.audioService != null) {
                servicePlaylist = Radio27608.this.audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    Radio27608.this.audioService.setPlaylist(Radio27608.this.playlist);
                    Radio27608.this.audioService.playerType = 3;
                    Radio27608.this.audioService.setAutoPlay(Radio27608.isCachingEnabled());
                } else if (Radio27608.this.playlist.matches(servicePlaylist)) {
                    Radio27608.this.playlist = servicePlaylist;
                    Radio27608.this.audioService.playerType = 3;
                    Radio27608.this.audioService.setAutoPlay(Radio27608.isCachingEnabled());
                    Radio27608.isCachingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio27608.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                Radio27608.isCachingEnabled();

                // A pending start request plays track 0 now that the service exists, and is then
                // cleared so that later reconnections do not restart playback.
                if (Radio27608.this.refreshOnStart) {
                    Radio27608.this.playTrack(0);
                    Radio27608.this.refreshOnStart = false;
                }
            }
            // Both connections end with this call because either may finish last; startCacheState
            // returns at once until both are bound and a playlist exists.
            Radio27608.this.startCacheState();

        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its old reference, and startCacheState
            // stops running until a new connection arrives.
            Radio27608.this.audioServiceBound = false;
        }
    };
    /**
     * When the cache service connects, it is switched to this screen's own cache file before the
     * cache pass reads any entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            Radio27608.this.audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            Radio27608.this.cacheBound = true;
            Radio27608.this.audioCacheService.switchCache("Radio27608_cache.dat");
            Radio27608.isCachingEnabled();
            Radio27608.this.startCacheState();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound keeps startCacheState from launching passes while the cache
            // service is gone.
            Radio27608.this.cacheBound = false;
            Radio27608.this.cacheListener = null;
            Radio27608.isCachingEnabled();
        }
    };
    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        // Each tick shows or hides the time text and flips blinkOn. stopBlinking stops the task
        // and forces the text visible, so a stop during the hidden phase does not leave it hidden.
        public void run() {
            if (Radio27608.this.timeText != null) {
                if (Radio27608.this.blinkOn) {
                    Radio27608.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio27608.this.timeText.setVisibility(View.INVISIBLE);
                }

                Radio27608.this.blinkOn = !Radio27608.this.blinkOn;
            }

        }
    });
    /**
     * Refreshes position and time text, then reposts itself after 1000 ms only while the service
     * reports isPlaying, so the chain ends by itself on pause or stop. A position of -1 is shown
     * as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Radio27608.this.audioService != null) {
                if (Radio27608.this.seekBar != null) {
                    // The maximum is re-read from getDuration on every tick, so a duration that
                    // becomes known after playback starts still reaches the seek bar.
                    Radio27608.this.seekBar.setMax(Radio27608.this.audioService.getDuration());
                    int progress = Radio27608.this.audioService.getPosition();
                    if (progress != -1) {
                        Radio27608.this.seekBar.setProgress(progress);
                        Radio27608.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio27608.this.seekBar.setProgress(progress);
                        Radio27608.this.setTimeText("0:00");
                    }

                    if (Radio27608.this.audioService.isPlaying()) {
                        Radio27608.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    Radio27608.isStreamOnly();
                    int progress = Radio27608.this.audioService.getPosition();
                    if (progress != -1) {
                        Radio27608.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio27608.this.setTimeText("0:00");
                    }

                    if (Radio27608.this.audioService.isPlaying()) {
                        Radio27608.this.timeText.postDelayed(this, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Returns "radio_event": "Radio" lower-cased gives "radio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev137436.app216071.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev137436.app216071.R.string.Radio27608_activity_title);
    }

    /**
     * Asks Radio27608_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save the result to Radio27608_playlist.json. The outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast. PlaylistManagerReceiver uses it to adopt the new playlist and to collapse
     * the refresh indicator that is shown at the end of this method.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio27608_PlaylistManager.class);
        // The expander starts with no track arrays; the arrays travel as resource ids in the
        // intent extras instead. Playback order comes from getPlaylistMode, so a refresh keeps the
        // current shuffle choice while repeat resets to OFF.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio27608/radio_playlist_216071_137436_27608";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        // The built playlist is handed to the manager's static slot before the EXPAND intent is
        // sent.
        Radio27608_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev137436.app216071.R.array.Radio27608_track_files);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev137436.app216071.R.array.Radio27608_track_titles);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev137436.app216071.R.array.Radio27608_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev137436.app216071.R.array.Radio27608_track_types);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27608_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter once and swapping its playlist on later
     * calls. It then restores the scroll position saved by savePreferences, honours a pending
     * start request, and tries a cache pass; the cache pass runs even when recycler is null.
     */
    private void setupList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                // The activity serves as context and as both listeners for the adapter; rows use
                // the audio_list_row_radio27608 layout.
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev137436.app216071.R.layout.audio_list_row_radio27608));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scroll position from the per-activity preferences, 0 when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }


            // Runs only when a start was requested and both a playlist and a service exist. The
            // request is cleared even when no track starts.
            if (this.refreshOnStart &&
                    this.playlist != null &&
                    this.audioService != null) {
                boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused with isSame false
                // gives true and plays track 0; paused with isSame true gives false and leaves the
                // session alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }

                this.refreshOnStart = false;
            }
        }
        this.startCacheState();

    }

    /**
     * Picks the playback order from the activity's playlist first, then from the service, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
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
     * Stores the first fully visible row in this activity's own preferences; when no row is fully
     * visible, the layout manager returns -1 and 0 is stored. It also stores the playlist's
     * playback state name and current index when a playlist exists. commit writes synchronously
     * before returning. This runs in onPause and before a refresh.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the service exists, the activity has a playlist, and that playlist matches
     * the service's. Most UI updates and service commands are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean value = this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
        return value;
    }

    /**
     * From API 23, writing system settings needs a runtime grant, checked with
     * Settings.System.canWrite. On older versions the permission is granted at install, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean retVal;
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Assumes telephony unless a TelephonyManager is obtained and reports PHONE_TYPE_NONE, so a
     * null manager counts as having a phone. Ringtones need telephony; notification and alarm
     * sounds do not.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu has not been built
     * yet, the request is recorded for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the indicator if the item exists and clears any deferred request, so a later menu
     * build will not expand it again.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Syncs title, time text and buttons with the service, but only when the service is playing
     * this activity's playlist. The title is written only while the cached title view is null,
     * which holds after onStop and after playTrack clears it, so each of those resets lets the
     * title be reloaded once. While playing, it starts the one-second progress chain.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleText == null) {
                    this.setTitleText(this.audioService.getTitle());
                }

                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    this.setTimeText(TimeFormatter.format(progress));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Has Radio27608_PlaylistManager write the current playlist to Radio27608_playlist.json. The
     * playlist goes through the manager's static slot, and completion comes back as
     * PLAYLIST_SAVED, which the receiver leaves without action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.SAVE", null, this, Radio27608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27608_playlist.json");
        Radio27608_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // Only a real item gets its title as the header and an info entry; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev137436.app216071.R.string.audio_context_menu_title);
            }

            // Ringtone entries appear only on devices with telephony, matching the check that
            // setTrackAsSound repeats.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded for offline play; the cache tells which step it is at.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() is examined instead.
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(item.uri) : CacheItem.empty();
                // A queued or running download can only be cancelled, a finished one can only be
                // deleted, and any other state offers both download choices.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(19, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, com.mivorio.dev137436.app216071.R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Finds and caches the time view on first use; calls are ignored when the layout has no such
     * view.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView)this.findViewById(com.mivorio.dev137436.app216071.R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(text);
        }

    }

    /**
     * Moves the playlist's cursor to index. If the adapter has an item there and the service
     * exists, it gives the service this playlist and sends its play action with the index.
     * recycler must be non-null here. Nothing is sent while audioService is still null.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi reload the title from
            // the service.
            this.titleText = null;
            // When not bound, the play intent itself is used to bind, and the connection callback
            // redraws the UI; when already bound, the UI is redrawn now.
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev137436.app216071.R.layout.audio_main);
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the order's name as PLAYLIST_MODE in the shared
     * com.mivorio.dev137436.app216071.AudioActivity preferences. msg is shown only when non-empty;
     * the menu paths pass null, so they show no toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String msg) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Same pattern as setPlaylistMode, but for the repeat mode: the service takes it through
     * setRepeatMode, and the stored key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * One listener serves both buttons, so callers switch on which. Dismissing by back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service is on this activity's playlist; for example, a service playing another playlist
     * still leaves play visible. Missing buttons are looked up and cached on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            playing = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev137436.app216071.R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev137436.app216071.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null value that differs from lastBadHtml. Null is never new, so a live stream
     * with a null URI goes straight to its local details.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and asks for consent. OK opens the system screen for this
     * package's write-settings grant with request code 50, which is answered in onActivityResult;
     * Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int soundType) {
        this.pendingRequestType = requestType;
        this.pendingSoundType = soundType;
        this.showConfirmDialog(this.getString(com.mivorio.dev137436.app216071.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
                        Radio27608.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio27608.this.pendingRequestType = -1;
                        Radio27608.this.pendingSoundType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Radio27608.this.pendingRequestType = -1;
                Radio27608.this.pendingSoundType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestWriteSettingsPermission. The grant is
        // checked again because the user may return without giving it. With the grant, the stored
        // request continues to the storage permission step; without it, both pending values are
        // cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingSoundType != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingSoundType);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including denials and codes handed to
        // super.
        this.pendingRequestType = -1;
        this.pendingSoundType = -1;
    }

    /**
     * Copies where the service is in its own playlist onto playlist, then hands playlist to the
     * service. When the service's playlist is a different instance that matches, its current index
     * is kept if it points at the service's current item; otherwise the item is searched for by
     * indexOf and then by URI, and a valid result becomes playlist's current index. The service's
     * playback state is copied too. A different, non-matching service playlist returns at once and
     * leaves both untouched.
     */
    private static void setPlaylistTrackFromService(Radio27608 activity, Playlist playlist) {
        Playlist servicePlaylist;
        if (activity.audioService != null && playlist != null) {
            servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                int servicePlaylistIndex;
                String fromUri;
                AudioItem item;
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(activity.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // Example: a service index of -1, or an index whose item is not the service's
                    // current item, triggers the search. If neither indexOf nor indexOfUri finds
                    // the item, the index stays -1 and isValidIndex blocks the update.
                    if (servicePlaylistIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(servicePlaylistIndex), activity.audioService.getCurrentItem())) {
                        item = activity.audioService.getCurrentItem();
                        servicePlaylistIndex = -1;
                        if (item != null) {
                            servicePlaylistIndex = playlist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                fromUri = item.uri;
                                servicePlaylistIndex = playlist.indexOfUri(fromUri);
                            }
                        }
                    }

                    if (playlist.isValidIndex(servicePlaylistIndex)) {
                        playlist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                playlist.playbackState = activity.audioService.getPlaybackState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }

    }

    /**
     * Reuses one Toast and replaces its text, so quick successive messages update the same toast;
     * null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A defaultColor of -1 asks for the toolbar theme's text color, and a theme attribute that
     * resolves to 0 then keeps the previous themeColor; any other value is used directly. The
     * accent is derived afterwards, and the five control views that are present are tinted or
     * recolored with themeColor. onCreate passes -1, and onToolbarSwatchReady passes the swatch's
     * text color.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev137436.app216071.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = defaultColor;
        }

        this.themeColorAlt = this.themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev137436.app216071.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }

        ImageView playView = (ImageView) findViewById(com.mivorio.dev137436.app216071.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev137436.app216071.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(com.mivorio.dev137436.app216071.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        TextView timeText = (TextView) findViewById(com.mivorio.dev137436.app216071.R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev137436.app216071.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Records the text as statusText even when no title view exists, so it can be saved and
     * compared later. The view is looked up and cached on first use.
     */
    private void setTitleText(String titleText) {
        this.statusText = titleText;
        if (this.titleText == null) {
            this.titleText = (TextView)this.findViewById(com.mivorio.dev137436.app216071.R.id.track_title);
        }

        if (this.titleText != null) {
            this.titleText.setText(titleText);
        }

    }

    /**
     * Builds the dialog text for item from an optional resolved track and shows dialog 2. The work
     * is posted to handler, so it runs on the handler's thread whatever thread calls this method.
     * Without a resolved track, only the title is set and the stream section stays empty, which
     * onPrepareDialog then hides.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        // The lookup is over, so its task and pending item are dropped before the post; a later
        // cancel then finds nothing to cancel.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it anew.
                    Radio27608.this.removeDialog(3);
                    String trackShoutcastLabel;
                    String bitrateString;
                    if (track == null || track == ResolvedTrack.empty()) {
                        Radio27608.this.trackTitle = item.title;
                        Radio27608.this.trackShoutcast = "";
                    } else {
                        // With a resolved track, its description follows the title after a blank
                        // line. The stream section lists online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // joined with the system line separator.
                        String crlf = System.getProperty("line.separator");
                        if (track.getDescription().length() > 0) {
                            Radio27608.this.trackTitle = item.title + crlf + crlf + track.getDescription();
                        } else {
                            Radio27608.this.trackTitle = item.title;
                        }

                        // Any non-zero online value selects the online label.
                        if (track.online != 0) {
                            trackShoutcastLabel = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.metadata_status_online);
                        } else {
                            trackShoutcastLabel = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.metadata_status_offline);
                        }

                        String currentListenersLabel = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.metadata_current_listeners, new Object[]{track.currentListeners, track.uniqueListeners});
                        String maxListenersLabel = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.metadata_peak_listeners, new Object[]{track.peakListeners});
                        String maxPossibleListenersLabel = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.metadata_max_listeners, new Object[]{track.maxListeners});
                        bitrateString = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.metadata_bitrate, new Object[]{track.bitrate});
                        Radio27608.this.trackShoutcast = trackShoutcastLabel + crlf + currentListenersLabel + crlf + maxListenersLabel + crlf + maxPossibleListenersLabel + crlf + bitrateString;
                    }

                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden; only the title, stream details and the item's description can show.
                    Radio27608.this.trackArtist = "";
                    Radio27608.this.trackAlbum = "";
                    Radio27608.this.trackYear = "";
                    Radio27608.this.trackDescription = item.description;
                    Radio27608.this.trackInfoScrollY = 0;
                    Radio27608.this.showingTrackInfo = true;
                    Radio27608.this.showDialog(2);
                    Radio27608.this.isNewErrorHtml(item.uri);
                }
            });
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for error toasts; 3 or any other value
     * throws IllegalArgumentException. The callers shown pass only 1, 2 or 4, because the alarm
     * group 3 is translated to 4 first.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case 1:
                name = this.getString(com.mivorio.dev137436.app216071.R.string.ringtone);
                break;
            case 2:
                name = this.getString(com.mivorio.dev137436.app216071.R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                name = this.getString(com.mivorio.dev137436.app216071.R.string.alarm_sound);
        }

        return name;
    }

    /**
     * Second permission step: ensures WRITE_EXTERNAL_STORAGE, then sets the sound. If the
     * permission is missing, it shows a rationale dialog when the platform suggests one and
     * otherwise requests directly. In both cases requestType is used as the request code, so
     * onRequestPermissionsResult can tell which sound kind to set. If the permission is already
     * granted, the sound is set now and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestType, final int soundType) {
        this.pendingRequestType = requestType;
        this.pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.mivorio.dev137436.app216071.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio27608.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio27608.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio27608.this.pendingRequestType = -1;
                                Radio27608.this.pendingSoundType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio27608.this.pendingRequestType = -1;
                        Radio27608.this.pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Group 3 is passed on as sound type 4, matching getSoundTypeName's alarm value.
            switch(this.pendingRequestType) {
                case 1:
                    this.setTrackAsSound(soundType, 1);
                    break;
                case 2:
                    this.setTrackAsSound(soundType, 2);
                    break;
                case 3:
                    this.setTrackAsSound(soundType, 4);
            }

            this.pendingRequestType = -1;
            this.pendingSoundType = -1;
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, position holds an
     * item, the item is not a live stream, and, for ringtones only, the device has telephony; each
     * failure shows a long toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the type. Example: a notification sound (type 2) on a device without telephony
     * still goes ahead.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev137436.app216071.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else {
                        if (this.hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                            return;
                        }

                        Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.mivorio.dev137436.app216071.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates the radio controls into their stub, wires the buttons and the list, and restores
     * the state saved by onSaveInstanceState. It then gets the playlist: expandable playlists
     * arrive asynchronously from Radio27608_PlaylistManager, while others are built in place from
     * the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(com.mivorio.dev137436.app216071.R.string.Radio27608_activity_title);

        ViewStub controlsStub = (ViewStub)this.findViewById(com.mivorio.dev137436.app216071.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev137436.app216071.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id that their own layout root
            // declares.
            controlsStub.setInflatedId(-1);
            View stubView = controlsStub.inflate();
            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev137436.app216071.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev137436.app216071.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(com.mivorio.dev137436.app216071.R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }



        // The list is assumed present: setHasFixedSize is called without a null check, and later
        // code reads recycler directly.
        this.recycler = (RecyclerView)this.findViewById(com.mivorio.dev137436.app216071.R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);


        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getDefaultColor(this);
        }


        boolean gettingTrackinfo = false;
        // Restores the fields written by onSaveInstanceState. gettingTrackinfo records whether a
        // details lookup was under way when the old instance went away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackinfo = this.pendingTrackItem != null;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service connection exists.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshOnStart = false;

        // When the manager is not already loading, an expandable playlist is loaded from
        // Radio27608_playlist.json with a maximum age of 86400000 ms (24 hours), or 0 when a
        // details dialog was showing or loading. A non-expandable playlist is built from the four
        // track arrays and bound to the list straight away.
        if (!Radio27608_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app216071.R.array.Radio27608_track_types, com.mivorio.dev137436.app216071.R.array.Radio27608_track_files);
            if (this.playlistExpandable) {
                long delta = this.showingTrackInfo || gettingTrackinfo ? 0L : 86400000L;
                this.needRefreshAction = true;
                this.loadPlaylist(delta);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio27608/radio_playlist_216071_137436_27608";
                builder = builder.withTracks(this, com.mivorio.dev137436.app216071.R.array.Radio27608_track_files, com.mivorio.dev137436.app216071.R.array.Radio27608_track_titles, com.mivorio.dev137436.app216071.R.array.Radio27608_track_descriptions, com.mivorio.dev137436.app216071.R.array.Radio27608_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.setupList();
            }
        } else {
            if (savedInstanceState == null) { // Only update this if no state was restored.
                this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app216071.R.array.Radio27608_track_types, com.mivorio.dev137436.app216071.R.array.Radio27608_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While the manager is still expanding, the busy indicator is shown so that it stays
            // up until the manager's broadcast arrives.
            if (Radio27608_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(com.mivorio.dev137436.app216071.R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog;
        switch(id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(com.mivorio.dev137436.app216071.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(com.mivorio.dev137436.app216071.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Radio27608.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio27608.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(com.mivorio.dev137436.app216071.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog; nothing
                // happens when no task is held.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Radio27608.this.trackInfoTask != null) {
                            Radio27608.this.trackInfoTask.cancel(true);
                            Radio27608.this.trackInfoTask = null;
                            Radio27608.this.pendingTrackItem = null;
                            Radio27608.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog) dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists;
            // otherwise it keeps its previous content.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text;
                View artistHeading;
                View artistLine;
                TextView artistText;
                text = (TextView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.title_text);
                if (text != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text.setText(this.trackTitle);
                    } else {
                        text.setText(this.getString(com.mivorio.dev137436.app216071.R.string.track_has_no_title));
                    }
                }

                artistHeading = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.artist_line);
                artistText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.artist_text);
                // Each optional section (artist, album, year, stream details and description) is
                // shown with its heading and divider only when its text is non-empty, and is
                // otherwise hidden entirely.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout has measured the
                            // new description text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Radio27608.this.trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // A null item means there is nothing to look up, so only the removal of dialog 3 is
            // posted.
            if (id == 3) {
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // Live streams ask RemoteTrackInfoTask for server details keyed by URI. Other
                    // items read file metadata from the app's assets or over HTTP. Every path
                    // records its task in trackInfoTask so that it can be cancelled.
                    if (item.type.isLiveStream()) {
                        // Skip the lookup for a stream whose last lookup failed
                        if (this.isNewErrorHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            RemoteTrackInfoTask.ResolveListener listener = new Radio27608$15(this, item);
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, ResolvedTrack.empty());
                    } else {
                        this.pendingTrackItem = item;
                        // The file's metadata (artist, album, year) fills the track fields.
                        LoadCallback localContentListener = new Radio27608$16(this, item);
                        // Assets are opened under the playlist's folder: folder "radio" with URI
                        // "a.mp3" gives "radio/a.mp3", while a null or empty folder uses "a.mp3"
                        // alone.
                        if (item.isAsset()) {
                            AssetTrackInfoTask metadataLoader = new AssetTrackInfoTask(localContentListener);
                            this.trackInfoTask = metadataLoader;
                            try {
                                String filenameString = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String streamName = folder != null && !"".equals(folder) ? folder + "/" + filenameString : filenameString;
                                metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(streamName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        public void run() {
                                            Radio27608.this.showTrackInfo(item, ResolvedTrack.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-stream items have their metadata fetched from their URI.
                            HttpTrackInfoTask httpMetadataLoader = new HttpTrackInfoTask(localContentListener);
                            this.trackInfoTask = httpMetadataLoader;
                            httpMetadataLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Radio27608.this.removeDialog(3);
                        }
                    });
                }
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev137436.app216071.R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev137436.app216071.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev137436.app216071.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev137436.app216071.R.id.share);
        }

        this.refreshMenuItem = null;
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev137436.app216071.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            menu.removeItem(com.mivorio.dev137436.app216071.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev137436.app216071.R.id.share: {
                // Share text prefers the service's track: its title, unless empty or equal to
                // no_track, is formatted with listening_to, followed by a space and the URI for
                // stream items. Without a service track, the playlist's current item is used. If
                // everything is empty, the app name is formatted instead. Example: a stream titled
                // "Morning" gives the listening_to text for "Morning", a space, then the item's
                // URI.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(com.mivorio.dev137436.app216071.R.string.no_track))) {
                        text = this.getString(com.mivorio.dev137436.app216071.R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(com.mivorio.dev137436.app216071.R.string.listening_to, AppInfo.getAppName(this, this.defaultColor))
                        : text;
                // Shared as plain text through ACTION_SEND, started directly without a chooser.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.mivorio.dev137436.app216071.R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved first, then a refresh starts.
            case com.mivorio.dev137436.app216071.R.id.refresh:
                this.savePreferences();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev137436.app216071.R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev137436.app216071.R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev137436.app216071.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev137436.app216071.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev137436.app216071.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Always answers with the no_current_track message.
            case com.mivorio.dev137436.app216071.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout playerControlContainer = (LinearLayout)this.findViewById(com.mivorio.dev137436.app216071.R.id.music_controls);
            if (playerControlContainer != null) {
                playerControlContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    /**
     * Asks the manager to load Radio27608_playlist.json, passing the age limit in milliseconds as
     * MAX_AGE_MILLISECS. PLAYLIST_LOADED delivers the playlist, and PLAYLIST_NOT_LOADED makes the
     * receiver expand a fresh one.
     */
    private void loadPlaylist(long expirationInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.action.LOAD", null, this, Radio27608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27608_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);
        this.startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27608_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayMode(this);
        Intent intent;

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and PLAYER_TYPE 3 accompany the bind; 3 is the same player type the
            // activity sets on the service whenever it hands over its playlist.
            intent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // The cache binding has no pending flag, so only cacheBound guards it.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts: state changes, now-playing text, position, track changes and
            // errors.
            filter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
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

        IntentFilter filter1;
        if (this.setRingtoneReceiver == null) {
            filter1 = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
            filter1.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter1);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            filter1 = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
            filter1.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
            filter1.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, filter1);
        }

        if (this.playlistManagerReceiver == null) {
            filter1 = new IntentFilter("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter1.addAction("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter1.addAction("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter1.addAction("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter1.addAction("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.ERROR");
            filter1.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter1);
            }
        }

        // The seek bar is looked up again on every start because onStop drops it.
        this.seekBar = (SeekBar) this.findViewById(com.mivorio.dev137436.app216071.R.id.seekbar);
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                !Radio27608_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        this.stopBlinking();

        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            // bindRequested is cleared along with the flag so that the next onStart binds again.
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleText = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev137436.app216071.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == com.mivorio.dev137436.app216071.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Resumes at the playlist's current index, or at 0 when there is no playlist. The
                // service is given this playlist first, so the index refers to it.
                int playlistIndex = 0;
                if (this.playlist != null) {
                    playlistIndex = this.playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();

            }
        } else {
            Intent intent;
            if (viewId == com.mivorio.dev137436.app216071.R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == com.mivorio.dev137436.app216071.R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == com.mivorio.dev137436.app216071.R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev137436.app216071.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.mivorio.dev137436.app216071.R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
                // SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(com.mivorio.dev137436.app216071.R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(com.mivorio.dev137436.app216071.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.mivorio.dev137436.app216071.R.id.indicator_repeat) {
                Playlist.RepeatMode toMode;
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        toMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(toMode, this.getString(com.mivorio.dev137436.app216071.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        toMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(toMode, this.getString(com.mivorio.dev137436.app216071.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        toMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(toMode, this.getString(com.mivorio.dev137436.app216071.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound groups need two grants: write-settings first, requested through
                // requestWriteSettingsPermission if missing, then storage inside
                // setSoundWithPermission.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String text = this.getListeningText(selectedItem);
                                String shareText = text.length() == 0
                                        ? this.getString(com.mivorio.dev137436.app216071.R.string.listening_to, AppInfo.getAppName(this, this.defaultColor))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev137436.app216071.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // pendingTrackItem must be set before showDialog(3), because onPrepareDialog reads
                // it to start the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads and plays the item, either through the bound cache service or, without
                // one, through a DOWNLOAD intent with AUTOPLAY true. A DOWNLOADED broadcast with
                // AUTOPLAY set then makes AudioCacheServiceReceiver start the track.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track on a
                // matching playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Releases the player when the row is the current track, and sets the cache value
                // for the row's URI to 0 when the cache is bound. The rows are redrawn only if
                // either of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setInt(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setInt(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded copy through the bound service or, without one, through a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Formats share text for item. The title comes first, then artist, album and year in
     * parentheses, joined by ", " for whichever are present, then a space and the URI for streams.
     * Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)". An
     * item without a title uses its URI, or "" if that is empty too. The result is always wrapped
     * in the listening_to string, even for a null item.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        String album;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean havArtist = artist != null && artist.length() > 0;
                boolean havAlbum = album != null && album.length() > 0;
                boolean havYear = year != null && year.length() > 0;
                if (havArtist || havAlbum || havYear) {
                    title = title + " (";
                    if (havArtist) {
                        title += artist;
                        if (havAlbum) {
                            title += ", " + album;
                        }

                        if (havYear) {
                            title += ", " + year;
                        }
                    } else if (havAlbum) {
                        title += album;
                        if (havYear) {
                            title += ", " + year;
                        }
                    } else if (havYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title += item.uri;
                }
            } else {
                album = item.uri;
                if (album != null && album.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        album = getString(com.mivorio.dev137436.app216071.R.string.listening_to, new Object[]{title});
        return album;
    }

    /**
     * True only when the cache service is bound, uri is non-empty, and the file at the service's
     * path for that URI exists.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs the cache pass once both services are bound and the playlist is there, cancelling a
     * pass still running.
     */
    private void startCacheState() {
        if (this.audioServiceBound && this.cacheBound && this.playlist != null) {
            if (this.cacheTask != null) {
                this.cacheTask.cancel(true);
            }
            this.cacheTask = new CacheStateTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time text visible; while timeText is still null, the
     * blinker is not stopped.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeText != null) {
            this.blinker.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows "0:00"; used when playback stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.mivorio.dev137436.app216071.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Constant settings of this screen: not seekable, stream only, shows now-playing text, caching
     * off, and repeat OFF by default. Most call sites ignore the result. isCachingEnabled's false
     * reaches setAutoPlay in onServiceConnected, and getDefaultRepeatMode is applied to every
     * playlist the manager delivers.
     */
    private static boolean isSeekable() {
        return false;
    }

    private static boolean isStreamOnly() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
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
     * Applies Radio27608_PlaylistManager results. A loaded or expanded playlist replaces the
     * activity's, takes the default repeat mode and the current order, and picks up the service's
     * position. A missing saved playlist starts an expansion. An expansion error hides the busy
     * indicator. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds before ||, so the service is left alone when it is missing, or when it
                // has a playlist that does not match the old activity playlist, and other playback
                // is not replaced. This check runs before the activity's playlist is swapped.
                if (Radio27608.this.audioService == null
                        || Radio27608.this.audioService.getPlaylist() != null && !Radio27608.this.audioService.getPlaylist().matches(Radio27608.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio27608.getDefaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Radio27608.this.getPlaylistMode();
                // The result is read from the manager's static slot, not from the intent; nothing
                // changes when it is null.
                Playlist loadedPlaylist = Radio27608_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio27608.this.playlist = loadedPlaylist;
                    Radio27608.this.playlist.repeatMode = repeatMode;
                    Radio27608.this.playlist.playbackOrder = playbackOrder;
                    Radio27608.setPlaylistTrackFromService(Radio27608.this, Radio27608.this.playlist);
                    Radio27608.this.setupList();
                    Radio27608.this.savePlaylist();
                    if (updateService) {
                        // audioService is non-null here because updateService is false whenever
                        // the service is null.
                        Radio27608.this.audioService.setPlaylist(Radio27608.this.playlist);
                        Radio27608.this.audioService.playerType = 3;
                    }
                    Radio27608.isSeekable();
                    Radio27608.isStreamOnly();
                    Radio27608.this.updatePlaybackUi();
                    if (Radio27608.this.audioService != null && Radio27608.this.isPlayingCurrentPlaylist()
                            && Radio27608.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio27608.this.startBlinking();
                    }
                    Radio27608.isCachingEnabled();
                }
            } else if ("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio27608.this.refreshPlaylist();
            } else if ("com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without the save or the UI refresh; the
                // busy indicator is hidden whether or not a playlist came back.
                if (Radio27608.this.audioService == null
                        || Radio27608.this.audioService.getPlaylist() != null && !Radio27608.this.audioService.getPlaylist().matches(Radio27608.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio27608.getDefaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = Radio27608.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio27608_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio27608.this.playlist = expandedPlaylist;
                    Radio27608.this.playlist.repeatMode = repeatMode;
                    Radio27608.this.playlist.playbackOrder = playbackOrder;
                    Radio27608.setPlaylistTrackFromService(Radio27608.this, Radio27608.this.playlist);
                    Radio27608.this.setupList();
                    if (updateService) {
                        Radio27608.this.audioService.setPlaylist(Radio27608.this.playlist);
                        Radio27608.this.audioService.playerType = 3;
                    }
                    Radio27608.isCachingEnabled();
                }
                Radio27608.this.hideRefreshAction();
            } else if (!"com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app216071.Radio27608.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that PlaylistStatus
                    // does not define; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio27608.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs for every cache status change and every completed download.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio27608.isCachingEnabled();
            // A download's state changed: the rows show it, and a file downloaded to be played
            // is played now.
            RecyclerView.Adapter adapter = Radio27608.this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
                    && intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false)
                    && Radio27608.this.playlist != null) {
                // The row is found by URI. An index that isValidIndex rejects, such as -1 for a
                // URI not in this playlist, starts nothing.
                int index = Radio27608.this.playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
                if (Radio27608.this.playlist.isValidIndex(index)) {
                    Radio27608.this.playTrack(index);
                }
            }
        }
    }

    /**
     * Updates the UI from playback broadcasts, ignoring all of them unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio27608.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name; null or unknown names
                    // are ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button ahead of playback,
                        // and resets the time to "0:00".
                        case Preparing:
                            if (Radio27608.this.audioService != null) {
                                Radio27608.this.setTitleText(Radio27608.this.audioService.getTitle());
                            }
                            Radio27608.this.updatePlayPauseButtons(true);
                            Radio27608.this.stopBlinking();
                            if (Radio27608.this.seekBar != null) {
                                Radio27608.this.seekBar.setProgress(0);
                            }
                            Radio27608.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress and shows the play button. The title is cleared
                        // unless it is null or already shows the no_track text.
                        case Stopped:
                            Radio27608.this.resetProgress();
                            Radio27608.this.updatePlayPauseButtons(false);
                            Radio27608.this.stopBlinking();
                            if (Radio27608.this.statusText != null
                                    && !Radio27608.this.statusText.equals(Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.no_track))) {
                                Radio27608.this.setTitleText("");
                            }
                            break;
                        // Playing redraws through updatePlaybackUi, which also restarts the
                        // progress chain.
                        case Playing:
                            Radio27608.isSeekable();
                            Radio27608.isStreamOnly();
                            Radio27608.this.updatePlaybackUi();
                            Radio27608.this.updatePlayPauseButtons(true);
                            Radio27608.this.stopBlinking();
                            break;
                        case Paused:
                            Radio27608.this.updatePlayPauseButtons(false);
                            Radio27608.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any non-null state, a cache pass updates the rows' playing, streaming
                    // and paused markers, and every row is redrawn.
                    Radio27608.this.startCacheState();

                    RecyclerView.Adapter adapter = Radio27608.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
                    // audioService is non-null here because isPlayingCurrentPlaylist passed; the
                    // duration is re-read so that the maximum follows the current track.
                    if (Radio27608.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        Radio27608.this.seekBar.setMax(Radio27608.this.audioService.getDuration());
                        Radio27608.this.seekBar.setProgress(progress);
                        Radio27608.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio27608.isStreamOnly();
                        int progress = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        Radio27608.this.setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Radio27608.showsNowPlayingText();
                    // Empty or missing text becomes no_track. Non-empty text is blanked while the
                    // service is stopped and the title shows something other than no_track.
                    String msgText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
                    if (msgText != null && msgText.length() != 0) {
                        if (Radio27608.this.audioService != null && Radio27608.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Radio27608.this.statusText != null && !Radio27608.this.statusText.equals(Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.no_track))) {
                            msgText = "";
                        }
                    } else {
                        msgText = Radio27608.this.getString(com.mivorio.dev137436.app216071.R.string.no_track);
                    }

                    Radio27608.this.setTitleText(msgText);
                } else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio27608.this.setTitleText(errorMessage);
                    }
                }
            }

        }
    }

    // Syncs the cache entries' states with the playlist and the player
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity whose fields the pass reads and writes; startCacheState sets it before calling
         * execute.
         */
        Radio27608 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass from CachePolicy: whether downloaded files are checked on
                // disk, and whether queued downloads are resumed.
                boolean verifyFiles = CachePolicy.isCacheEnabled();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Items count as current only when the service plays a playlist that matches
                    // this one; otherwise they are compared against AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry keeps its flag only when verifyFiles is on
                                // and the file exists. In every other case setBoolean(uri, false)
                                // is called and the pass counts as a change.
                                if (cacheItem.downloaded && !(verifyFiles && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setBoolean(uri, false);
                                    changed = true;
                                }
                                // status is the state read at the start of this item's step,
                                // before the updates below.
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's marker follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise. It is
                            // written without first checking contains for the URI.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The changed flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
