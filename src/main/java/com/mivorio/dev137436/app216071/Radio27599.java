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
 * PlaylistAdapter calls back into onItemClick and onItemContextMenu with row positions, and the
 * same activity is the click listener for the play, pause and stop buttons wired in onCreate.
 */
public class Radio27599 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound request that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), passed as the MAX_AGE extra by loadPlaylist
     * from onCreate and onRestart; onCreate passes 0 instead when a track info dialog was showing
     * or pending before recreation.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * Written into audioService.playerType, and into the PLAYER_TYPE extra, each time this screen
     * hands the service a playlist or a start intent.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * A row action that asks for a download with AUTOPLAY set, so that AudioCacheServiceReceiver
     * plays the row when the DOWNLOADED broadcast arrives for it.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_MARK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while trackInfoTask runs; onPrepareDialog starts the lookup for it,
     * and cancelling it cancels the recorded task.
     */
    private static final int DIALOG_GETTING_STREAM_INFO = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Background color of the last toolbar swatch, applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitleText; it is saved as StatusText across recreation, and the
     * stop handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays set after a
     * disconnect, which only clears serviceBound, so most callers check it for null rather than
     * the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * together with serviceBound and a non-null playlist it gates startCacheUpdate.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver pmReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one pass is kept here; startCacheUpdate cancels the previous pass before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * View inflated into the track info dialog by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog; reset to 0 for each new dialog and restored
     * after recreation with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections; fillTrackInfo and the metadata callbacks write
     * them, onPrepareDialog hides any section whose text is null or empty, and all of them go into
     * the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set when Track Info is chosen, cleared when a result
     * arrives or the lookup is cancelled, and saved as GettingTrackInfo so onCreate knows a lookup
     * was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancellable trackInfoTask;
    /**
     * URI of the last live stream whose remote lookup resolved to ResolvedTrack.empty();
     * onPrepareDialog skips the remote lookup for that same URI and shows an empty result at once.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves the list and onRestart reloads or expands it, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, whichever of refreshPlaylistView or the service connection
     * sees it first plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate without a null check and then dereferenced directly in many places, so
     * the audio_main layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view stands for a running refresh; null before the menu exists or
     * when needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to expand the refresh action made before the menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be showing; its OK button and cancel clear it,
     * and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; replaced by the manager's list on the LOADED and EXPANDED
     * broadcasts, and possibly the same object the service holds after onServiceConnected adopts
     * the service's copy.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    /**
     * View references looked up lazily with findViewById; onStop clears trackTitleView and seekBar
     * so they are fetched again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not chosen yet; onCreate replaces it with AppInfo.getDefaultColor, and the share
     * actions pass it to AppInfo.getAppName.
     */
    int colorIndex = -1;
    /**
     * Menu group (ringtone, notification or alarm) and row position of a sound request that waits
     * on a permission; both are -1 when nothing is pending and are reset after every outcome of
     * the request.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * ARGB colors for the controls; applyThemeColor replaces both once the theme or toolbar swatch
     * is known.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * serviceStarting stops onStart and playTrack from binding a second time while a bind is in
     * flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flags that gate each context menu entry both when the menu is built and when its selection
     * is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item; otherwise it removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the track info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService; once connected it syncs the controls and reconciles this
     * screen's playlist with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries the service through serviceRef; the null checks on audioService
            // below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isRadio();
            syncPlaybackUi();

            // A list already paused in the service makes the elapsed time blink as soon as the
            // screen connects.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that matches this one, the screen adopts
            // the service's object so both share one current index and state; if the service's
            // list is null or empty, it gets this screen's list; a non-empty list that does not
            // match is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(isAutoPlay());
                        isAutoPlay();
                        // The adapter is pointed at the adopted object so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isAutoPlay());
                }
                isAutoPlay();
                // Pending auto-play starts the first row once the service is there.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs only if the cache service is already bound too; otherwise the cache connection
            // starts the pass.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Connection for AudioCacheService; the connect callback selects this screen's cache
            // file before any cache pass reads it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // switchCache comes before startCacheUpdate so the pass works on Radio27599_cache.dat
            // rather than whichever cache the service used last.
            audioCacheService.switchCache("Radio27599_cache.dat");
            isAutoPlay();
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Disconnect leaves audioCacheService set, so code that checks it for null may still
            // call the old reference.
            cacheStore = null;
            isAutoPlay();
        }
    };

    // Blinks the elapsed time while playback is paused
    private RepeatingTask progressBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time if it was hidden and hides it if it was shown, which makes
            // it blink; stopBlinking leaves it visible.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and posts itself again after 1000 ms
     * while the service is playing, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The maximum is refreshed every tick because the duration is only known after
                    // the service has prepared a track.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isRadio();
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on currentTimeView, which setCurrentTimeText has just looked up.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fixed traits of this screen returned as constants: a radio list, not a podcast, with
     * now-playing text shown and no auto-play.
     */
    private static boolean isRadio() {
        return true;
    }

    private static boolean isPodcast() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isAutoPlay() {
        return false;
    }

    /**
     * Applied to every playlist the manager loads or expands, replacing whatever repeat mode the
     * loaded list carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share text for an item: the title with album, artist and year in parentheses when
     * present, then the stream URI for stream items; without a title, the URI alone; a null item
     * gives an empty fragment. The fragment is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String stringFragment = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                stringFragment = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title "Song", album "A", no artist and year "1999" gives "Song (A,
                // 1999)"; with only an artist "B" it gives "Song (B)"; with none of the three the
                // parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {

                    stringFragment += " (";
                    if (hasAlbum) {
                        stringFragment += album;
                        if (hasArtist) {
                            stringFragment += ", " + artist;
                        }
                        if (hasYear) {
                            stringFragment += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        stringFragment += artist;
                        if (hasYear) {
                            stringFragment += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        stringFragment += year;
                    }
                    stringFragment += ")";
                }

                // Stream items get their URI after a space, so a stream titled "Live" with no tags
                // gives "Live " followed by the URI.
                if (item.isStream()) {
                    if (stringFragment.length() > 0) {
                        stringFragment += " ";
                    }
                    stringFragment += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // An item with no title but a URI uses the URI alone; with neither, the fragment
                // stays empty.
                stringFragment = item.uri;
            }
        }

        return getString(R.string.listening_to, stringFragment);
    }

    /**
     * Second step of a sound request after the write-settings check: it records the group and row,
     * then either asks for storage permission (first through an OK/Cancel explanation when the
     * platform says one should be shown) or, if the permission is already granted, sets the sound
     * at once. A granted request ends up in onRequestPermissionsResult, keyed by the group used as
     * request code.
     */
    private void requestStoragePermissionForSound(int which, int position) {
        pendingPermissionCode = which;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // The same listener serves both buttons: OK asks for the permission with
                        // the pending group as request code, and Cancel clears the pending
                        // request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(
                                    Radio27599.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                                break;

                            default :
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };

                // Dismissing by back or outside touch also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, so the system prompt comes up directly with the menu
                // group as request code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    which);
            }
        }
        else {
            // The menu group maps to the RingtoneManager type; any other group does nothing here.
            switch (which) {
                case CONTEXT_MENU_RINGTONE :
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION :
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM :
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default :
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the manager service to load Radio27599_playlist.json, passing maxAge through; the
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.LOAD", null, this,
                Radio27599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27599_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when we get a track's metadata after the user clicks
     * the track's context menu "Track Info" item.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        // The task and item are dropped first so a later dialog cancel or state save no longer
        // refers to the finished lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog swap runs through handler, on the thread that created the activity.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so onCreateDialog builds a fresh progress
                    // dialog for the next lookup.
                    removeDialog(DIALOG_GETTING_STREAM_INFO);
                    fillTrackInfo(item, track);
                    // Each new dialog starts at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to this screen's list and to the service's list (which may be the same
     * object), stores its enum name under PLAYLIST_MODE in the shared AudioActivity preferences,
     * and shows message as a toast when it is non-empty; the menu paths pass null and get no
     * toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode and it
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from a resolved stream lookup. A null or empty track gives the title
     * alone and a blank server section, which onPrepareDialog hides; otherwise the description is
     * appended to the title and the server section gets five lines. Artist, album and year are
     * always cleared here, and the local metadata callback sets them again afterwards.
     */
    private void fillTrackInfo(AudioItem item, ResolvedTrack track) {
        // Compared by reference with ResolvedTrack.empty(), the same test the remote listener uses
        // to spot a failed lookup.
        if (track == null || track == ResolvedTrack.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            String description = track.getDescription();
            // With a description, the title becomes the item title, a blank line and the
            // description, for example "Live\n\nNews and music" where "\n" is the platform line
            // separator.
            if (description.length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
            }
            else {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value counts as online.
            String stringOnline = track.online != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            // The lines read: online or offline, current with unique listeners, peak listeners,
            // maximum listeners, bitrate, each formatted by its string resource.
            trackInfoShoutcast = stringOnline + lineSeparator +
                getString(R.string.metadata_current_listeners,
                        track.currentListeners, track.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, track.bitrate);
        }

        // Reset all ID3 tags
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the stream lookup.
        trackInfoDescription = item.description;
    }

    /**
     * Show a dialog with yes/no buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener is set on OK and Cancel, so it must switch on the button id;
        // cancelListener covers dismissal by back or outside touch.
        Dialog dialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Buttons won't show playing/paused unless it's the active list.
        if (!playing || !isPlaylistPlaying()) {
            // A playing service on some other list still shows this screen's play button.
            playing = false;
        }

        // The buttons are found lazily in case this runs before onCreate stored them; exactly one
        // of play and pause is visible afterwards.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the cache pass once both services are bound and the playlist is there, cancelling a
     * pass still running.
     */
    private void startCacheUpdate() {
        if (serviceBound && cacheServiceBound && playlist != null) {
            // Cancelling with interrupt set lets the old pass stop at its next isCancelled check
            // in the loop.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the activity's fields directly from its background thread, so this
            // reference must be set before execute.
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's path for it exists; CacheUpdateTask calls it from its background thread, so the
     * file check runs off the UI thread.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URI or the URI of the last failed lookup, so onPrepareDialog never queries
     * a stream without a URI and shows an empty result instead.
     */
    private boolean isDifferentFromLastBad(String page) {
        return page != null && !page.equals(lastBadHtml);
    }

    /**
     * First step of a sound request when the app may not write system settings: it records the
     * group and row and explains the need in an OK/Cancel dialog; OK opens the system screen, and
     * onActivityResult then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int which, int position) {
        pendingPermissionCode = which;
        pendingPermissionArg = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        // ACTION_MANAGE_WRITE_SETTINGS with this app's package URI opens the
                        // per-app toggle directly; the result returns with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    // Cancel clears the pending request, as the cancel listener below does for
                    // back or outside touch.
                    default :
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service there is nothing to carry over, and the new list is
            // handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When isSameAs says the service's list differs from this screen's current one,
                // the new list must still match the service's list; if it does not, the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when that row still holds the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // item and then by URI, giving -1 when it is absent or there is no current
                    // item.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service sits on index 3 holding its current item, the
                    // new list gets index 3; if the service's index is -1 and the current item is
                    // at 5 in the new list, the new list gets 5.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service has a list, so the
                // rows show whether the service is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list reaches the service unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * One Toast is reused so rapid messages replace each other's text instead of queueing; empty
     * or null messages are ignored.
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
     * A themeColor of -1 means "use the toolbar theme's text color"; if the theme attribute is
     * missing the previous color stays. Because -1 is also opaque white (0xFFFFFFFF), an opaque
     * white swatch color takes the theme path too. The play, pause and stop icons are tinted and
     * the title and time texts recolored.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            this.themeColor = themeColor;
        }

        // toolbarColor starts as themeColor and becomes the theme's accent color when a toolbar
        // theme is set.
        this.toolbarColor = this.themeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.themeColor);
        }

        ImageView imageView;
        // SRC_IN keeps each icon's shape and replaces its pixels with the color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, an item that is not a
     * live stream, and, for ringtones only, a phone radio; each failure shows a long toast, and if
     * all pass SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {

        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", type);

                        // SetRingtoneService does the actual work.
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes a row the current track and plays it: it sets the list's current index, reads the item
     * from the adapter, and, when both the item and the service exist, pushes this list to the
     * service and sends the play action with TRACK_INDEX. Nothing is sent when the service is not
     * connected yet.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // This call gets the new list into the service.
            audioService.setPlaylist(playlist);

            audioService.playerType = PLAYER_TYPE_RADIO;
            // Auto-play is turned off in the service for this explicit start.
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached title view makes syncPlaybackUi rewrite the title from the
            // service, because it only sets the title when that reference is null.
            trackTitleView = null;

            // With a reference kept from an earlier connection but no live binding, the start
            // intent is also used to bind again; serviceStarting stops onStart from binding a
            // second time meanwhile.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is recorded even when the view is missing, so the saved state still has the
        // latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;

        // Get the name of the type of sound to be set.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    private static String getEventName() {
        // Gives "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Starts a fresh expansion: it builds an empty list template with this screen's id and
     * settings, hands it to the manager, then sends EXPAND with the four resource arrays, the file
     * name and SAVE_AFTER_EXPANDING; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27599_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio27599/radio_playlist_216071_137436_27599";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The template takes the current playback order, so shuffle survives a refresh, while
        // repeat is reset to OFF.
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        // The template is set before startService so the manager has it when it handles the
        // intent.
        Radio27599_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27599_track_files);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27599_track_titles);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27599_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27599_track_types);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27599_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress; it is collapsed on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or
        // in onStop.
        expandRefreshAction();
    }

    /**
     * Shows playlist in the list, creating the adapter the first time and swapping its list
     * afterwards, scrolls to the row saved by savePlaylistState, handles pending auto-play, and
     * then starts a cache pass, which runs even when the view is missing.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Radio27599.this, Radio27599.this, Radio27599.this,
                    playlist, R.layout.audio_list_row_radio27599);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore current list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The saved row defaults to 0 when nothing was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                // Track 0 starts when the service is stopped, or when it is paused on another
                // list; a pause on this same list is left alone and only the pending flag is
                // cleared.
                boolean start = audioService.isStopped() ||
                                (audioService.isPaused() && !sameList);
                if (start)  {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
        // The pass only runs if both services are bound; otherwise their connection callbacks
        // start it.
        startCacheUpdate();
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder returnValue = null;
        if (returnValue == null) {
            // Order comes from this screen's list, then from the service, and SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                returnValue = playlist.playbackOrder;
            }
            else if (audioService != null) {
                returnValue = audioService.getPlaybackOrder();
            }
            else {
                returnValue = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return returnValue;
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state name and current
     * index into this activity's preferences; runs in onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so the restore scroll stays in range.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * True whenever the service's list matches this screen's list, whatever the playback state;
     * most UI updates are skipped when it is false.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings needs the special grant; earlier versions grant
        // it with the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Leaves the time visible so a stop in the middle of a blink cannot leave it hidden; with no
     * time view nothing changes.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on devices
        // without cellular hardware, gives false.
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action now if the menu item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The flag is saved across recreation, so progress still shows on a rebuilt menu.
            startProgressWhenReady = true;
        }
    }

    void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Any deferred request is dropped as well, so a menu built later shows no progress.
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings title, time and buttons in line with the service, but only when the service's list is
     * this screen's; otherwise the controls are left untouched.
     */
    void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached title view is null, which is the case
                // after playTrack or onStop clear it.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // The progress loop starts only while playing; it keeps posting itself until the
                // service stops playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager and asks it to save to Radio27599_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.action.SAVE", null, this,
                Radio27599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27599_playlist.json");
        // The list is passed through a static field on the manager, not in the intent, so it must
        // be set before the service handles SAVE.
        Radio27599_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu: the group id picks the action and the item id carries the row
     * position, which onContextItemSelected reads back. Invalid positions or a missing playlist
     * give an empty menu.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            // Set the title to the name of the file that was clicked on.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track Info is offered only when the row's item exists.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries follow the cache's entry for the item.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no cache service bound the entry comes from CacheItem.empty(), whose state
                // and flag decide which download entries appear.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // Queued or downloading gives Cancel, a finished download gives Delete, and
                // anything else gives both Download and Play and Download.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27599_activity_title);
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
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here; every result also goes to
        // super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With the grant now present and both pending values set, the request continues
                // with the storage permission step for the same group and row.
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                    requestStoragePermissionForSound(pendingPermissionCode, pendingPermissionArg);
                }
            }
            else {
                // Without the grant the request is dropped.
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play pushes this list to the service and starts it at the list's current index, or 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to the service whatever list it is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this list, prev and next are sent to the service;
                // otherwise only this list's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        // With no list a long toast reports it instead.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other order switches back to
                // SEQUENTIAL, each with a toast.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; without a list the mode
                // counts as OFF, so the first tap sets ONE_TRACK on the service only.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onItemContextMenu; -1 is treated as not this
        // screen's item and passed to super.
        int position = item.getItemId();
        boolean handled;
        // Every group handled below returns true, even when its checks fail and nothing is done;
        // unknown groups go to super.
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE :
                    if (ringtoneEnabled) {
                        // Sound entries check the write-settings grant first; with it they go
                        // straight to the storage permission step, without it they ask for the
                        // grant and resume from onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(CONTEXT_MENU_RINGTONE, position);
                            break;
                        }
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(CONTEXT_MENU_NOTIFICATION, position);
                            break;
                        }
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                    }
                    break;

                case CONTEXT_MENU_ALARM :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(CONTEXT_MENU_ALARM, position);
                            break;
                        }
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                    }
                    break;

                // Shares the row's now-playing text as plain text, falling back to the app name
                // when it is empty.
                case CONTEXT_MENU_SHARE :
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String nowPlayingText = getNowPlayingText(selected);
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex))
                                        : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO :
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // Only the item is recorded and the progress dialog shown;
                            // onPrepareDialog starts the actual lookup for pendingTrackItem.
                            pendingTrackItem = selected;
                            showDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    }
                    break;

                // Download and play: with the cache service bound the download is asked for
                // directly, otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and
                // AudioCacheServiceReceiver plays the row once it is downloaded.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY :
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Plain download follows the same two paths with AUTOPLAY false; the break after
                // the direct call skips the intent.
                case CONTEXT_MENU_DOWNLOAD :
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_CANCEL :
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                // Play and resume both restart through playTrack.
                case CONTEXT_MENU_PLAY :
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_RESUME :
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE :
                    // Pause and stop act only when the row is the current item of the list the
                    // service holds.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_STOP :
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the service's current row the player is released and the stored value for
                // the row's URI set to 0; for any other row only the stored value is reset, which
                // needs the cache service. Rows are redrawn when something changed.
                case CONTEXT_MENU_RESET_MARK :
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setInt(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setInt(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        else {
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

                // Deletion goes to the bound cache service when there is one, otherwise to the
                // service started with a DELETE intent.
                case CONTEXT_MENU_DELETE_CACHE :
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;

                default :
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar title comes from the screen's title resource, the same one used for
        // analytics.
        setToolbarTitle(R.string.Radio27599_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id,
        // music_controls, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub so no empty bar remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three control buttons send their clicks to onClick.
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
        // Fixed size tells RecyclerView that content changes do not resize the view, so adapter
        // updates skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppInfo.getDefaultColor(this);
        }

        // True when a lookup was pending at recreation; it makes the playlist load below use a max
        // age of 0.
        boolean checkBad7 = false;

        // Restores the dialog texts, the pending lookup, the refresh flags and the title from the
        // saved state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                checkBad7 = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play never carries over from an earlier instance.
        autoPlayPending = false;
        if (Radio27599_PlaylistManager.isExpanding(this)) {
            // The playlist manager is still working; wait for its broadcast.
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed again, and the refresh item is
                // shown only for an expandable list.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio27599_track_types,
                        R.array.Radio27599_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress shows only while the manager is loading.
            if (Radio27599_PlaylistManager.isLoading(this)) {
                expandRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio27599_track_types,
                    R.array.Radio27599_track_files);
            if (playlistExpandable) {
                needRefreshAction = playlistExpandable;
                // For example, a recreation with the track info dialog showing gives maxAge 0,
                // while a normal start gives ONE_DAY_MILLIS.
                long maxAge = !showingTrackInfo && !checkBad7 ? ONE_DAY_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else {
                // A list that needs no expansion is built directly from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio27599/radio_playlist_216071_137436_27599";

                expander = expander.withTracks(this,
                        R.array.Radio27599_track_files,
                        R.array.Radio27599_track_titles,
                        R.array.Radio27599_track_descriptions,
                        R.array.Radio27599_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The track info view is kept in trackInfoView so onPrepareDialog can fill it each
            // time the dialog shows.
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                dialog = alertDialogBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_STREAM_INFO :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a task is recorded cancels it, drops the pending item
                        // and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    }
                });
                break;

            // Other ids go to the base class.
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

        // The share item is shown as an action when there is room.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a deferred progress request is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            // Without the refresh item, refreshMenuItem is cleared so later expand and collapse
            // calls only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled so its callback does not try to show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            // Builds share text from the service's title unless it is empty or the no_track
            // string, adding the stream URI for stream items; without a service track it uses this
            // list's current item, and with nothing it uses the app name.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        // Add the stream URI
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This list's current item is used only when the list has a current index.
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(item2);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Refresh saves the scroll position first, then starts an expansion from resources.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The shuffle items return false so the base class also sees them after the order is
            // set.
            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items are handled only with a playlist; without one, the base class gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Shows only a toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default :
                handled = false;
                break;
        }

        // An item not handled here falls through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are saved each time the screen leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Fills managed dialogs before they show: the track info dialog from the stored texts, and
        // the progress dialog by starting the lookup for pendingTrackItem.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO : {
                // Each of the five sections is shown only when its text is non-empty; otherwise
                // its heading, divider and text are all hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_STREAM_INFO : {
                // The item is copied into a final local so the callbacks below keep it even if the
                // field changes.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are looked up remotely unless their URI is the last one that
                    // failed, in which case an empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;

                            // onResolved receives every outcome; an empty result is remembered as
                            // the failing URI before the dialog shows.
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(
                                    new RemoteTrackInfoTask.ResolveListener() {
                                @Override
                                public final void onResolved(ResolvedTrack trackInfo) {
                                    if (trackInfo == ResolvedTrack.empty()) {
                                        // The lookup failed: remember the failing stream so it is
                                        // not queried again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public final void onError(String html, int errorCode) {
                                    // onResolved follows with the empty result
                                }
                            });
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[] {item.uri});
                        }
                        else {
                            // A stream that failed before, or has no URI, shows only its title
                            // without contacting the server.
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                    else {
                        // Other items read local tags: assets through AssetTrackInfoTask, anything
                        // else through HttpTrackInfoTask, both reporting to the same callback.
                        pendingTrackItem = item;

                        LoadCallback metadataListener = new LoadCallback() {
                            @Override
                            public final void onLoaded(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_STREAM_INFO);
                                // The callback fills the title with a null track, which blanks the
                                // server section, and then adds the artist, album and year read
                                // from the tags.
                                fillTrackInfo(item, null);
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask metadataLoader = new AssetTrackInfoTask(metadataListener);
                            trackInfoTask = metadataLoader;
                            try {
                                String fileUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item URI, for
                                // example folder "audio" and URI "a.mp3" give "audio/a.mp3"; an
                                // empty or missing folder leaves the URI alone.
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                                metadataLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the dialog still shows with the
                                // title and description only.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(metadataListener);
                            trackInfoTask = httpTrackInfoTask;
                            httpTrackInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item the progress dialog is removed; the removal is posted
                    // so it runs after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    });
                }
                break;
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
            case CONTEXT_MENU_RINGTONE: {
                // A request counts as granted only when the first result is PERMISSION_GRANTED; an
                // empty result array, as from an interrupted request, sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes go to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear both requestCode & arg
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed here: an EXPANDED status expands again and a SAVED
        // status reloads with the one-day max age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27599_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending lookup is saved so onCreate can show it again and skip the one-day cache age.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise no offset is written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title is saved so onCreate can show it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on each start, so changes made on other screens apply here.
        streamType = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START action carrying this screen's player type,
        // unless a binding already exists or is in flight.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its callback selects this screen's cache
        // file.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so each is registered once per start.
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

        if (pmReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pmReceiver = new PlaylistManagerReceiver();
            if (pmReceiver != null) {
                registerReceiver(pmReceiver, filter);
            }
        }

        // Cache status changes and finished downloads redraw the rows; a download started with
        // AUTOPLAY then plays its row.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // The seek bar is looked up again because onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The controls are brought up to date straight away if the service is still connected from
        // before.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, so it doesn't overwrite a
        // save or expand that is in progress.
        if (playlistExpandable && !Radio27599_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The running cache pass is cancelled so it stops touching the cache service once unbound.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        stopBlinking();

        // serviceStarting is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Every receiver registered in onStart is removed here and its field cleared.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (pmReceiver != null) {
            unregisterReceiver(pmReceiver);
            pmReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // View references are dropped so the next start looks them up again, which also makes
        // syncPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed and a deferred request dropped.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls bar as it is; the text color goes to
        // applyThemeColor either way.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            // This looks up the inflated controls root, which keeps the music_controls id because
            // onCreate inflated it with NO_ID.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive only compares
     * the action and changes no state.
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
     * Handles the manager's broadcasts: LOADED and EXPANDED adopt the manager's list, NOT_LOADED
     * starts an expansion, an ERROR with status ERROR_EXPANDING collapses the refresh progress,
     * and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its own list when it is null or holds a non-null list that
                // does not match this screen's list; this is tested against the list about to be
                // replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // The order is read before playlist is replaced, so the old list's order carries
                // over to the loaded one while repeat goes back to the default.
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loaded = Radio27599_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // syncServicePlaylist keeps the service's current track and playback state in
                    // the new list before the view refreshes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back, so the file holds the new repeat mode and
                    // order.
                    savePlaylist();
                    // updateService is true only when audioService was non-null at the top, so the
                    // dereference here has a service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isPodcast();
                    isRadio();
                    syncPlaybackUi();
                    // A paused service on this list makes the time blink again after the reload.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlay();
                }
            }
            else if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist expanded = Radio27599_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    // Same adoption as LOADED, but the list is not saved again here and the
                    // refresh progress is collapsed afterwards.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isAutoPlay();
                }
                collapseRefreshAction();
            }
            else if (!"com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev137436.app216071.Radio27599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action gets here; a null status is ignored, and a name that is
                // not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlay();
            // Any cache broadcast redraws the rows so their download state is current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A finished "download and play" plays its row.
            if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
                    && intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false) && playlist != null) {
                // A URI not in this list gives an invalid index and nothing plays.
                int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
                if (playlist.isValidIndex(position)) {
                    playTrack(position);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's list is this screen's list.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the pause button and the service's title, stops blinking
                        // and resets the progress to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress and shows play; the title is blanked unless it
                        // already reads the no_track string.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing runs a full sync, which restarts the progress loop, and stops
                        // any blinking.
                        case Playing:
                            isPodcast();
                            isRadio();
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every handled state change runs a cache pass and redraws the rows so their
                    // playing marks follow the service.
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; with a seek bar the maximum is refreshed
                    // from the service before the progress is set.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        isRadio();
                        int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    // A missing or empty text shows the no_track string; a non-empty text while
                    // the service is stopped blanks the title unless it already reads no_track.
                    String text = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                }
                else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; TRACK_CHANGED is received but
                    // changes nothing. The error message replaces the title when present.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields directly from the
         * background thread.
         */
        Radio27599 activity;

        /**
         * Returns a Boolean telling whether any cache entry was changed; the row loops stop early
         * once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Two CachePolicy switches: whether cached files count as available and whether
                // queued downloads may start.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean networkAvailable = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service on this list, its current item marks the current row;
                    // otherwise AudioItem.empty() is used for the comparison.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            // Rows without a cache entry skip the checks on existing entries but
                            // can still be marked below when they are current.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row marked downloaded loses the mark when caching is off or
                                // its file no longer exists; for example, a downloaded row whose
                                // file was removed gets setBoolean(uri, false).
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCached(uri))) {
                                    activity.audioCacheService.setBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued downloadable row that is not a live stream starts
                                // downloading when downloads are allowed; otherwise a row left
                                // marked playing or streaming that is no longer current is set to
                                // STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING, PLAYING or PAUSED from the
                            // service each pass, and each mark counts as a change, so a pass over
                            // a playing or paused track always redraws.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded marks are checked against the
                    // files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCached(uri))) {
                                activity.audioCacheService.setBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist or a cache service nothing is changed.
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            // Boxed because the task is declared without generic types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when the pass changed something, was
         * not cancelled, and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
