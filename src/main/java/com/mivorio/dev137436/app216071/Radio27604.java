/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, controls playback through
 * a bound AudioService and follows download state through a bound AudioCacheService. The playlist
 * is either built directly from resource arrays or, when expandable, loaded from or expanded into
 * a JSON file by Radio27604_PlaylistManager, whose results come back as broadcasts. onStart binds
 * both services and registers four broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so the receivers exist only between those two calls. Service state changes arrive as
 * broadcasts that update the title, time, seek bar and play/pause buttons, and each one reruns a
 * background CacheSyncTask that reconciles every row's cache state. Row context menus set
 * ringtones after settings and storage permissions, share text, fetch track info into dialogs, and
 * queue or remove downloads.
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
import android.text.format.DateUtils;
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

public class Radio27604 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean autoPlayEnabled = true;

    /**
     * Static, so every instance of this activity shares it; here it only decides whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Vibrant color from the toolbar swatch, kept once onToolbarSwatchReady gets a value other
     * than -1 and used as the player footer's background.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation under "StatusText" and compared with the no_track string to decide whether
     * a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Lowercases the fixed word and appends the suffix, so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Bound playback service, set in onServiceConnected and cleared only in onDestroy; it is null
     * before the first connection, so each use checks it first.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field means the receiver is not registered, which keeps a later onStart from
     * registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache service's connection until onStop unbinds it or the service disconnects;
     * startCacheSync needs it together with serviceBound.
     */
    private boolean cacheBound;

    /**
     * Bound cache service, switched to this screen's cache file on connection; while it is null,
     * menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache pass currently running; startCacheSync cancels it before starting a new one and onStop
     * cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text: taken from the dialog's scroll view when state is
     * saved, restored in onCreate, applied after layout in onPrepareDialog and reset to 0 by
     * showTrackInfo.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2; a null or empty field hides its section. All of them are saved and
     * restored across recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is parcelled into the
     * saved state, and a non-null value there counts as a fetch in progress when onCreate picks
     * the playlist's maximum age.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info lookup; cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared by showTrackInfo.
     */
    Cancellable trackInfoTask;

    /**
     * Stream address for which the track info is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * -1 marks the color as not yet read, so onCreate fetches it from AppInfo only once per
     * instance.
     */
    int defaultColor = -1;  // set in onCreate()

    /**
     * True when the resource arrays describe a playlist that must be expanded; decided in onCreate
     * or restored from saved state, it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, whichever of onServiceConnected or refreshList first finds both a playlist and
     * the service plays track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set while a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate without a null check; the receivers and playTrack read its adapter
     * directly.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction held at menu creation; null otherwise
     * or before the menu exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation asked for before refreshMenuItem existed; onCreateOptionsMenu
     * starts it once the item is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; set true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 shows track info; its OK button and cancel clear it, and it survives
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * List shown on screen; after the service connects holding a matching list, this field holds
     * the service's own instance so both see one current index.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStore indexCache;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Pending permission request code, 1 to 3 for ringtone, notification sound and alarm sound; -1
     * when no request is waiting.
     */
    private int pendingPermissionCode = -1;

    /**
     * Holds the list position of the item chosen for the pending request, since
     * handleStoragePermission and requestWriteSettingsPermission store their position argument
     * here; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showFeedback, so a new message replaces the text of the last one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the player controls and texts, replaced by applyToolbarColors from onCreate onward.
     */
    private int themeColor = -536870913;

    /**
     * Accent derived from themeColor and the toolbar theme by applyToolbarColors.
     */
    private int accentColor = -536870913;

    private boolean serviceBound = false;

    /**
     * serviceBound turns true only when the connection arrives, while serviceBindRequested turns
     * true as soon as bindService is called, so onStart does not bind again while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches: each one enables a context menu or options menu action and the handler
     * that carries it out.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blinker: true means the next tick shows the elapsed time, false means it hides
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread;
     * used to remove dialog 3 and to fill and show dialog 2.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation seen in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService.
     */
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
     * Registered in onStart for the cache's STATUS_CHANGE and DOWNLOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each file's cache state; a file downloaded to be played is played now.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Only a finished download requested with AUTOPLAY true starts playback, as
            // download-and-play does; the row is found by the source URI extra, and a URI not in
            // the list gives an invalid index and no play.
            if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
                    && intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false) && playlist != null) {
                int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
                if (playlist.isValidIndex(position)) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Maps the ringtone type values 1, 2 and 4 used by startSetRingtone to a display name; any
     * other value throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }
        return typeName;
    }

   /**
    * Handles Radio27604_PlaylistManager results; a loaded or expanded list replaces the current
    * one with repeat forced off and the current shuffle order kept.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service keeps following this
                // screen only if it has no list or its list matches the old one. Example: when the
                // service holds another screen's list that does not match, the flag stays false
                // and the new list is not forced on it.
                boolean playlistMatchesAudioService = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
                        playlistMatchesAudioService = true;
                    }
                }
                // Repeat is always reset to OFF for a freshly loaded list; the shuffle order is
                // read before the field is replaced, so it comes from the old list, the service or
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio27604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    // Order matters: syncWithAudioService carries the service's current track
                    // position into the new list before the rows redraw and the list is written
                    // back to file.
                    syncWithAudioService(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The blinker restarts if the service is paused on this list, as after a
                    // reload while paused.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved list, so the list is rebuilt by expanding the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list but without saving, since expandPlaylist
                // asked the manager to save after expanding; the refresh spinner stops in every
                // case.
                boolean playlistMatchesAudioService = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
                        playlistMatchesAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio27604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncWithAudioService(playlist);
                    refreshList();
                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED and unknown actions do nothing.
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException on any other name, and only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                final String statusString = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Turns AudioService broadcasts into updates of the title, time, seek bar and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist matches this screen's, so
            // playback of another screen's list does not touch these controls.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
                    // A missing extra or an unknown name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the pause button at once and zeroes the seek bar and
                        // time before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // A stopped player keeps the no_track text but blanks any other title.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After every state change the cache pass reruns, so the rows' playing,
                    // streaming or paused marks follow the service, and the rows also redraw at
                    // once.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is null between onStop and the next onStart, and then only the
                    // time text follows the position. The maximum is reread from the service's
                    // duration on each update.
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
                    // Empty or missing text becomes no_track. Non-empty text is blanked when the
                    // service is stopped and the title shows anything other than no_track; for
                    // example, stopped with title "Song A" and new text "Song B" gives an empty
                    // title.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED passes the filter but takes no action here; only ERROR shows
                    // its message, and a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's reference; the null checks that follow cover an
        // empty reference.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the service, get its instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: a service without tracks takes this list; a service on a matching list
            // lends its own instance to this screen and the adapter, so both share one current
            // index; a service on another list is left alone. Autoplay is switched off in the
            // first two.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending auto-play starts the first track once both the list and the service
                // are present.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The connection may be what completes the service-plus-cache condition, so the cache
            // pass is tried here as well.
            startCacheSync();
        }

        // Only the flag is cleared; audioService keeps the last instance until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for binding to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Switches the shared cache service to this screen's own cache file before the first pass
        // reads it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the service, get its instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Radio27604_cache.dat");
            startCacheSync();
        }

        // Clearing cacheBound keeps further cache passes from starting.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            indexCache = null;
        }
    };

    /**
     * Toggles the visibility of the elapsed time while playback is paused.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        // Each tick flips the time view's visibility; ticks do nothing until setTimeText has found
        // the view.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Title and type are what the base activity reports to analytics for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Plays the track at the clicked position
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Called to generate context menus dynamically based on item position
     *
     * @param contextMenu The context menu that will be populated
     * @param position Used to determine the item being selected
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Nothing is added for a missing playlist or an out-of-range row. Each entry carries the
        // action as its group id and the row position as its item id, so onContextItemSelected
        // recovers both.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        // Track info is offered only for an existing item; otherwise a generic header is used.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony hardware, as reported by isCellularCapable.
        if (ringtoneEnabled && isCellularCapable()) {
            contextMenu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        // A remote file can be downloaded for offline play; the cache tells which step it is at.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service the item is treated as an empty cache entry, so a
            // remote file shows both download entries. Queued or downloading gives cancel; a
            // finished download gives delete.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.downloaded) {
                contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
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
        // Asks the shared helper, with the "material" key, whether the parent screen is reachable.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player control buttons
     *
     * @param v The clicked view
     */
    @Override
    public void onClick(View v) {
        // Play, pause and stop go to the service as start-service intents whose actions the
        // service itself supplies, so they do nothing until the service is known.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands over this screen's list every time, taking the service back from any
                // other list, and starts at the list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                action.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", trackIndex);
                action.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
                startService(action);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(action);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(action);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this list, previous and next go to the service; otherwise only
            // the list's own cursor moves and the rows redraw to show it.
            if (isPlaylistPlaying()) {
                Intent action = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(action);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio27604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent action = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(action);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Radio27604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
            Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // reads as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Dispatches on the group id set in onItemContextMenu, reading the item id as the row
     * position; an id of -1 or an unknown group falls to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to change system settings; without it the
                // user is sent to the settings screen and the request resumes in onActivityResult.
                // The group number becomes the request code and the row position is kept as the
                // pending item.
                case 1:
                    // set ringtone
                    isHandled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // set notification sound
                    isHandled = true;
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // set alarm sound
                    isHandled = true;
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // share
                    isHandled = true;
                    // Share sends the item's listening text as plain text; a missing list or item
                    // shows an error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String sharedText = getListeningText(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                        AppInfo.getAppName(Radio27604.this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast.makeText(Radio27604.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio27604.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            Radio27604.this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the lookup for it.
                case 6:
                    // track info
                    isHandled = true;
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(position);
                        if (info != null) {
                            info.type.isLiveStream();
                            pendingTrackInfoItem = info;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play asks the bound service directly or starts AudioCacheService
                // with a DOWNLOAD intent; the direct call differs from group 12 only in its third
                // argument, true here, just as the intent path sets AUTOPLAY true here and false
                // there. The cache receiver plays the item once it is downloaded.
                case 11:
                    // download and play
                    isHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // download
                    isHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    isHandled = true;
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    isHandled = true;
                    playTrack(position);
                    {
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // list.
                case 16:
                    // pause
                    isHandled = true;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    isHandled = true;
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // On the service's current track the player is released first; whenever a cache
                // service is bound, 0 is written under the item's URI. The rows redraw whenever
                // the player was released or the cache was written.
                case 18:
                    isHandled = true;
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setInt(playlist.getItemUri(position), 0);
                            }
                            cacheChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setInt(playlist.getItemUri(position), 0);
                            cacheChanged = true;
                        } else {
                            cacheChanged = false;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound service or, failing that, a DELETE intent to
                // AudioCacheService.
                case 19:
                    // delete
                    isHandled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (!isHandled) {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27604_activity_title);

        // The player controls are inflated into the stub; passing -1, View.NO_ID, as the inflated
        // id lets the inflated layout keep its own id. If inflation yields nothing the stub is
        // hidden.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(-1);
            View inflatedView = music_controls.inflate();
            if (inflatedView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet set, then wired to onClick.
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

        // The recycler view must exist in audio_main; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean gettingTrackInfo;
        // After recreation the info dialog state, status text, spinner flag and refresh flags come
        // back from the bundle; gettingTrackInfo notes whether an info dialog was open or being
        // fetched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
        } else {
            gettingTrackInfo = false;
        }
        // Auto-play is never carried over a recreation.
        pendingAutoPlay = false;
        // A load or expansion still running in the manager, as after rotation, is not started
        // again; the playlist receiver takes its result. Expandability is only recomputed on a
        // fresh start, and the spinner resumes if the manager is expanding.
        if (Radio27604_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio27604_track_types,
                        R.array.Radio27604_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio27604_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // should we automatically expand this playlist at startup?
            boolean autoExpand = Playlist.isExpandable(this,
                    R.array.Radio27604_track_types,
                    R.array.Radio27604_track_files);
            playlistExpandable = autoExpand;
            // Expandable lists load from the saved JSON file; the maximum age is one day,
            // 86,400,000 ms, or 0 when an info dialog is open or being fetched.
            if (autoExpand) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFromFile(maxAge);
            } else {
                // Fixed lists are built straight from the four resource arrays, with repeat off
                // and the current shuffle order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio27604/radio_playlist_216071_137436_27604";
                expander = expander.withTracks(this,
                        R.array.Radio27604_track_files,
                        R.array.Radio27604_track_titles,
                        R.array.Radio27604_track_descriptions,
                        R.array.Radio27604_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds managed dialogs: 2 shows track info, 3 is the indeterminate wait while it is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // getting track info
                progressDialog = new ProgressDialog(Radio27604.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3 so the next showDialog(3)
                // builds it afresh; without a running task the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * The share item always shows as an action when enabled. The refresh item is kept only for
     * expandable lists, and a spinner asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info lookup and drops the service reference so nothing reaches it after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService  = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // Shuffle items change the order without feedback and leave isHandled false, so the
        // superclass also sees them; repeat items are handled only with a playlist.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                isHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Share text comes from the service's track when it has one: the listening_to text
            // with the title, then for a stream a space and the URI. Otherwise the list's current
            // item is used, and with nothing at all the app name.
            case R.id.share:
                isHandled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(Radio27604.this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // Refresh saves the scroll position first, so refreshList can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                isHandled = true;
                savePosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                isHandled = true;
                if (audioService != null) {
                    Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(action);
                }
                break;
            default:
                break;
        }
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View sectionHeadingView;
        View sectionLineView;
        // Fills dialog 2 from the trackInfo fields; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, line and text are shown only when its field is non-empty
                // and hidden otherwise; artist, album, year, stream data and description all
                // follow this pattern.
                sectionHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                sectionLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.album_heading);
                sectionLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.year_heading);
                sectionLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                sectionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog's views are laid out,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item; with no item the dialog is removed
            // again through the handler, after this call returns.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use a remote info task unless the URI equals lastBadHtml, in which
                // case info is shown at once with an empty resolved track.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ResolvedTrack.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.ResolveListener listener = new Radio27604$15(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingTrackInfoItem = item;
                    LoadCallback listener = new Radio27604$16(this, item);
                    // Asset tracks are read through a file descriptor from the app's assets, under
                    // the playlist folder when one is set: folder "music" and URI "a.mp3" give
                    // "music/a.mp3", while a null or empty folder gives "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && ! "".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read over HTTP from their URI.
                        HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from handleStoragePermission and map to ringtone types 1, 2
     * and 4, with pendingRingtoneType holding the row position. An empty result, as from an
     * interrupted request, or a denial does nothing; the pending values are cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission; if permission was granted, the stored request moves on
        // to the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingPermissionCode, pendingRingtoneType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after a stop, an expanded list is expanded again and a saved one is reloaded
        // if under a day old; other statuses and fixed lists change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio27604_PlaylistManager.getStatus(Radio27604.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names here must match those read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // it is not saved and onCreate reads 0.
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

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        // Binding sends the START action with player type 3; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, Radio27604.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so registration and removal stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        // The seek bar is looked up again because onStop clears it; the UI then catches up with
        // the service if it is already bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving one.
        if (playlistExpandable && !Radio27604_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Blinking stops before unbinding, and the receivers are unregistered so no broadcast
        // reaches the screen while it is stopped.
        stopBlinking();
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the title and seek bar makes updatePlaybackUi rewrite the title and onStart
        // find the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means the swatch had no vibrant color and the footer keeps its color; the muted color
        // still goes to applyToolbarColors, where -1 falls back to the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout footerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (footerLayout != null) {
                footerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the base activity to set.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ask for permission before saving files to the sdcard
     *
     * @param requestCode     The request code to return if permission was granted
     * @param ringtoneType    The playlist position of the selected item
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        // The code and position are stored before asking, so onRequestPermissionsResult can finish
        // the request.
        pendingPermissionCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first and request the permission once confirmed.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        // OK asks for storage permission with the stored request code; cancel or
                        // any other button drops the request.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio27604.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: request codes 1, 2 and 3 start ringtone types 1, 2 and 4 at
            // once, then the pending request is cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(ringtoneType, 1);
                    break;
                case 2:
                    startSetRingtone(ringtoneType, 2);
                    break;
                case 3:
                    startSetRingtone(ringtoneType, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON list no older than maxAgeMillis; the answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.LOAD", null, this,
                Radio27604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27604_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the order on this list and on the service's list, which may be one object, then stores
     * its enum name under PLAYLIST_MODE; commit writes synchronously. A null or empty feedback
     * shows no toast, as when called from the options menu.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String feedback) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showFeedback(feedback);
        }
    }

    /**
     * Works like setPlaylistMode for the repeat mode, but the service is told through
     * setRepeatMode and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showFeedback(feedback);
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the position of the
     * track the service is currently on.
     */
    private void syncWithAudioService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no list, the new
        // list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Compared with the field, which the playlist receiver has already set to
                // newPlaylist. A service list that does not match the new one is left alone by
                // returning before the handover.
                if (!audioServicePlaylist.isSameAs(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing; otherwise the
                    // playing item is searched in the new list, first as an item and then by URI.
                    // For example, with the service list's index at -1 while item X plays and X at
                    // row 5 of the new list, row 5 becomes current; if no form matches, the index
                    // stays as it was.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 takes the text color of the toolbar theme, keeping the previous tint when no theme is
     * set; any other value is used as it is. The tint colors the play, pause and stop buttons and
     * the title and time texts.
     */
    private void applyToolbarColors(int mutedColor) {
        if (mutedColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = mutedColor;
        }
        accentColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart; back or tapping
     * outside calls onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onYesNo,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYesNo)
                .setNegativeButton(android.R.string.cancel, onYesNo)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage and a valid row. Live streams cannot be used, and type 1, the
     * ringtone, also needs telephony hardware; otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and answers with broadcasts.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio27604.this, getString(
                                R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && ringtoneType == 1) {
                        Toast.makeText(Radio27604.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio27604.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Radio27604.this.startService(intent);
                    }
                } else {
                    Toast.makeText(Radio27604.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio27604.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio27604.this, getString(
                    R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the listening text: the title with any artist, album and year in parentheses, comma
     * separated, then a space and the URI for streams. For example, title "Song", artist "Ann" and
     * year "1999" give "Song (Ann, 1999)". With no title only the URI is used, and with no item
     * the inner text is empty.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        String artist;
        String album;
        String year;
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                listeningTo = "";
                if (item.uri != null && item.uri.length() > 0) {
                    listeningTo = item.uri;
                }
            } else {
                listeningTo = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album != null && album.length() > 0);
                boolean hasYear   = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (item.isStream()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
        }
        return(getString(R.string.listening_to, listeningTo));
    }

    /**
     * Finishes an info lookup: the task fields clear at once, and the rest runs on the main
     * thread, where dialog 3 is removed and dialog 2 is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ResolvedTrack.empty() is compared by identity and means no stream data, so
                    // only the item title is shown. Otherwise the description follows the title
                    // after a blank line, and the stream block lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (resolvedTrack.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                resolvedTrack.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (resolvedTrack.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners,
                                resolvedTrack.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, the description comes from the
                    // item, and the scroll restarts at the top.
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

    /**
     * False for a null URI or for the one stored in lastBadHtml, which makes live-stream info skip
     * the remote lookup.
     */
    private boolean isNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * After OK, opens the system screen for changing settings of this package, returning through
     * onActivityResult with code 50; cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * A playlist with this screen's id and modes, built without the track arrays, is set as the
     * manager's current list before EXPAND starts; the manager gets the four resource array ids,
     * the JSON file name and the request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27604_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio27604/radio_playlist_216071_137436_27604";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio27604_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27604_track_files);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27604_track_titles);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27604_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27604_track_types);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27604_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later swaps its list, then scrolls to the row saved by
     * savePosition.
     */
    private void refreshList() {
        boolean playlistMatchesAudioService;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio27604));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Pending auto-play starts track 0 only if the service is stopped, or paused on
            // another list; either way the flag is cleared.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                playlistMatchesAudioService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesAudioService)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
        // A cache pass follows every list change.
        startCacheSync();
    }

    /**
     * The order comes from the current list, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return(playbackOrder);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the list's playback state name and
     * current index, in this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service is known and its list matches this screen's list, whether it
     * plays, pauses or stands still.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.matches(audioServicePlaylist)) {
                isPlaying = true;
            }
        }
        return(isPlaying);
    }

    /**
     * Settings.System.canWrite exists from API 23; below that no check is made and true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canDo = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDo = Settings.System.canWrite(this);
        }
        return(canDo);
    }

    /**
     * Treats a device as a phone unless it reports PHONE_TYPE_NONE; with no TelephonyManager it
     * also returns true.
     */
    private boolean isCellularCapable() {
        boolean canDo = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            canDo = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return(canDo);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping leaves the time visible; until the time view has been found this does nothing.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and the time text.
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

    /**
     * Expanding the refresh item's action view shows the spinner; without the item yet, the
     * request is kept for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service only when it holds this screen's list. The title is
     * rewritten only when the title view reference has been dropped, as by onStop or playTrack.
     * While playing, the progress updater is scheduled one second ahead when the time view is
     * known.
     */
    void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause shows only while playing this screen's list; otherwise play shows. Buttons are looked
     * up if not yet known.
     */
    private void updatePlayPauseButtons(boolean playingStream) {
        boolean isPlaylistPlaying = (playingStream && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Looks the time view up once and keeps it; the blinker and stopBlinking rely on this field
     * being set.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    /**
     * statusText is set first so it survives in saved state even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Updates the seek bar and time, then reposts itself every 1000 ms while the service plays, so
     * it stops by itself at pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs the cache pass once both services are bound and the playlist is there, cancelling a
     * pass still running.
     */
    private void startCacheSync() {
        if (serviceBound && cacheBound && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // The task reads the activity through this field, so it must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The manager saves whatever list is set as its current one, so that is set first; the
     * PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27604.PlaylistManager.action.SAVE", null, this,
                Radio27604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27604_playlist.json");
        Radio27604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a Toast on screen as feedback that a setting has been changed.
     *
     * @param feedbackString The display string.
     */
    private void showFeedback(String feedbackString) {
        if (feedbackString != null && feedbackString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedbackString);
                toast.show();
            }
        }
    }

    /**
     * Hands the playlist to the AudioService and starts playing the track at the
     * given position, binding to the service if it is not bound yet.
     *
     * @param position The position of the item in the playlist.
     */
    private void playTrack(int position) {
        // The index is set on the list first, so the service starts there as well; nothing plays
        // unless the adapter has an item at that row and the service is known.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            action.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", position);
            startService(action);
            // Dropping the title view makes updatePlaybackUi rewrite the title for the new track.
            trackTitleView = null;
            // After the connection is lost the service object is still known but unbound, so the
            // play intent is reused to bind again and the connection callback updates the UI;
            // otherwise the UI updates now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(action, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Background pass that reconciles cache entries with the playlist and the service.
     * doInBackground reads the activity's fields off the main thread and returns whether any entry
     * changed, and onPostExecute redraws the rows only for a changed, uncancelled pass.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio27604 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // A pass cancelled after it finished still delivers its result, which is ignored here.
            boolean isDirty = ((Boolean) result).booleanValue();
            if (!isCancelled() && isDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean isDirty = false;
            // Needs a list and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoRemoveFailedDownloads = CachePolicy.isCacheEnabled();
                boolean autoRestartFailedDownloads = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean playlistMatchesAudioService = activity.playlist.matches(audioServicePlaylist);
                    // When the service plays another list, an empty item is compared instead of
                    // the service's current item.
                    AudioItem currentItem = (playlistMatchesAudioService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Checked on each row so a cancelled pass ends early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A downloaded entry keeps its flag only when the cache policy is
                                // on and the file at its stored path exists; with the policy off,
                                // cacheExists stays false and the flag is cleared.
                                if (cacheItem.downloaded) {
                                    // this file is marked as removable
                                    // should it be removed?
                                    boolean cacheExists = false;
                                    if (autoRemoveFailedDownloads) {
                                        if (activity.cacheService != null && itemUri != null &&
                                                itemUri.length() > 0) {
                                            String cachedFilePath = activity.cacheService.getString(itemUri);
                                            File cachedFile = new File(cachedFilePath);
                                            if (cachedFile.exists()) {
                                                cacheExists = true;
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setBoolean(itemUri, false);
                                        isDirty = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries for downloadable, non-live
                                // items are sent to download again.
                                if (autoRestartFailedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // sanitize the files to ensure that none think they're playing when they're not
                                    if (!playlistMatchesAudioService || !isCurrentItem) {
                                        activity.cacheService.setType(itemUri, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The service's current row on this list is marked streaming, playing
                            // or paused from the service's state; a stopped service leaves the
                            // mark as it is.
                            if (playlistMatchesAudioService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // if the current item is streaming, update its status in the cache
                                        activity.cacheService.setType(itemUri, CacheItem.CacheState.STREAMING);
                                        isDirty = true;
                                    }
                                    else {
                                        // if the current item is playing, update its status in the cache
                                        activity.cacheService.setType(itemUri, CacheItem.CacheState.PLAYING);
                                        isDirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    // if the current item is paused, update its status in the cache
                                    activity.cacheService.setType(itemUri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded-file check runs.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // this file is marked as removable
                                    // should it be removed?
                                    boolean cacheExists = false;
                                    if (autoRemoveFailedDownloads) {
                                        if (activity.cacheService != null && itemUri != null &&
                                                itemUri.length() > 0) {
                                            String cachedFilePath = activity.cacheService.getString(itemUri);
                                            File cachedFile = new File(cachedFilePath);
                                            if (cachedFile.exists()) {
                                                cacheExists = true;
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setBoolean(itemUri, false);
                                        isDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed result read back by onPostExecute.
            return new Boolean(isDirty);
        }
    }
}
