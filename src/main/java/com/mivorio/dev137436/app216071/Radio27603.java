/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built in place from resource arrays or loaded, expanded and saved through the
 * Radio27603_PlaylistManager service, whose results come back as broadcasts. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes all of it. Service state,
 * playback position and cache status flow back into the screen through those receivers and the
 * service connections. The CacheStatusTask pass runs only once both services are bound and a
 * playlist exists. Rows offer a context menu for track info dialogs, ringtone, notification and
 * alarm sounds through a two-step permission flow, sharing, and downloads.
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
 * The activity is its own click listener for the control buttons. It is also the adapter's
 * row-click and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onItemContextMenu with a row index.
 */
public class Radio27603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed dialog API (showDialog, onCreateDialog, onPrepareDialog). Id 2 is the
     * filled-in info dialog; id 3 is the spinner shown while that info is fetched.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTINGTRACKINFO = 3;
    /**
     * -1 means not yet set; onCreate fills it once from AppInfo.getDefaultColor, and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int fallbackColor = -1;

    /**
     * Mirrors AudioService broadcasts into the controls, title, seek bar and time text. A receiver
     * registered with registerReceiver runs onReceive on the main thread, so it touches views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist matches this screen's, so
            // playback started from another playlist never repaints these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
                    // A null or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.named(stateText);
                    if (state == null) {
                        return;
                    }

                    // Each state sets which of play or pause is visible. Stopping the blinker can
                    // leave the time view hidden mid-blink, so each branch that stops it also
                    // forces the view visible again.
                    switch (state) {
                        case Playing: {
                            // updatePlaybackUi refreshes the time and, while playing, posts
                            // progressRunnable, which keeps the seek bar moving once a second.
                            updatePlaybackUi();

                            updateControls(true);

                            if (titleBlinker != null && timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // A paused track makes the time text blink; Playing, Stopped and Preparing
                        // stop the blink again.
                        case Paused: {
                            updateControls(false);

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                        break;

                        case Stopped: {
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updateControls(false);

                            if (titleBlinker != null && timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared on stop unless it already shows the no-track
                            // text, so that message stays visible after playback ends.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        // Preparing shows the service's title before audio starts and sets the
                        // controls as if playing, so pause is offered right away; position and
                        // time restart at zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updateControls(true);

                            if (titleBlinker != null && timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;
                    }
                    // Any state change can move which row is PLAYING, STREAMING or PAUSED, so the
                    // cache pass runs again and the rows redraw.
                    startCacheStatus();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
                    // isPlayingThisPlaylist returned true, so audioService is not null here. The
                    // maximum is reset from the service's duration each time because the track can
                    // change between broadcasts.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * playlist and, where it applies, the service's too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because matches must compare against the
                // old list. The service gets the new list only if it had none or was playing the
                // old one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // A loaded playlist always starts with repeat OFF and keeps the shuffle order
                // currently in effect, from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();

                // The manager hands its result over through a static slot, not in the intent. A
                // null slot leaves everything as it was.
                Playlist loadedPlaylist = Radio27603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    // setPlaylistFromService copies the service's current index and playback state
                    // onto the new list. setupList then binds it to the adapter, and savePlaylist
                    // writes it back through the manager.
                    setPlaylistFromService();

                    setupList();

                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is expanded again from the resource arrays. That
                // ends in PLAYLIST_EXPANDED or ERROR.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as PLAYLIST_LOADED, but with no save here, since refreshPlaylist asks
                // the manager to save after expanding. The spinner stops even when the slot is
                // empty.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio27603_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    setPlaylistFromService();

                    setupList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local variable shadows the statusText field; it holds a PlaylistStatus name,
                // and valueOf throws IllegalArgumentException for a name that is not in that enum.
                String statusText = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's STATUS_CHANGE and DOWNLOADED actions.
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
                // indexOfUri maps the downloaded URI back to its row. isValidIndex rejects a file
                // that is not in this playlist, so nothing plays for it.
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
                if (playlist.isValidIndex(index)) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Fills audioService once bindService from onStart or playTrack connects. It reconciles the
     * two playlists and repaints the screen from the service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service behind serviceRef; get() can return null, and the null
            // checks below allow for that.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // A service with no playlist, or an empty one, takes ours. A service already holding a
            // matching list keeps its instance and this screen adopts it, so both share one
            // current index. Any other playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Player has no playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play waiting for the connection starts at the first track, and is then cleared
                // so it runs once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // This connection and cacheConnection each try the cache pass; it starts only on the
            // second one, when both flags are set.
            startCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service that keeps per-URI download and playback state for the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Selects this screen's cache file before the first cache pass reads from it.
            audioCacheService.switchCache("Radio27603_cache.dat");
            startCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * It carries results from info tasks back to the UI.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * applyTheme overwrites this and accentColor from the theme or the toolbar swatch.
     */
    private int toolbarThemeColor = -536870913;
    private int accentColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so it is shared by every instance of this activity in the process.
     */
    private static boolean firstLaunch = true;

    /**
     * Feature switches read by onItemContextMenu and onContextItemSelected; shareVisible decides
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The request that waits on a permission dialog or the write-settings screen. -1 means none.
     * Both fields are set together and cleared together once the request is answered or dropped.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Replaced by a loaded or expanded list and, on connection, by the service's matching
     * instance. Every path checks it for null.
     */
    private Playlist playlist;
    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True between bindService and the connection callback, so onStart does not bind a second
     * time; onStop resets it.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private CacheStore cacheRef;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The one running cache pass; startCacheStatus cancels it before starting another, and onStop
     * cancels it.
     */
    private CacheStatusTask cacheTask;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * One Toast is reused so rapid taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * True when the playlist comes through the manager (load, expand, save) rather than being
     * built in place. It is saved in the instance state and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A play that waits for a playlist and a bound service; setupList and the service connection
     * act on it and clear it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers may pass null.
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm. The type doubles as the request
     * code, so onRequestPermissionsResult can map it back. The pending pair is stored first,
     * because the permission result carries only the code and the grant. With storage write
     * granted, the sound is set at once and the pair cleared.
     */
    private void requestSaveForType(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when Android asks for it; only its OK button goes
            // on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestType still holds the type stored above, so it is
                                // the same request code as in the direct request further down.
                                ActivityCompat.requestPermissions(Radio27603.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            }
                            break;
                            // The negative button shares this listener, so any id other than
                            // BUTTON_POSITIVE drops the pending request.
                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Any type outside 1 to 3 sets nothing but still clears the pending pair.
            switch (type) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Used when the app cannot yet write system settings, which setting a sound needs. OK opens
     * the system screen for this app with request code 50. onActivityResult then re-enters
     * requestSaveForType, so storage permission is checked as a second step.
     */
    private void setRingtoneRequest(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page of this app rather than
                        // the general list.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
                        startActivityForResult(permissionIntent, 50);
                    }
                    break;
                    default: {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Before Android 6.0 (M) there is no runtime grant for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. Both pending values must still be
        // set, so a request dropped in the meantime is not replayed. If the grant was refused, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestSaveForType(pendingRequestType, pendingRequestIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony for ringtones. The first failure shows a toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // The index is checked before getItem, so an out-of-range row becomes the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Play hands the playlist to the service and starts it at the list's current index. Previous
     * and next go through the service only when it is playing this list. Otherwise they just move
     * the list's cursor and redraw, so the next play starts from the new row.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist even if it was playing another, and
                    // playerType 3 is set on it, the same value sent as PLAYER_TYPE.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, playback is asked to start at row 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Only the local cursor moves; the service is not told until play is pressed.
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
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (viewId == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL turns shuffle off. For example, SHUFFLE becomes
                // SEQUENTIAL with the shuffle-off toast.
                Playlist.PlaybackOrder mode = getPlaylistMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // ALL_TRACKS wraps back to OFF. A null playlist counts as OFF, so the first tap
                // asks for ONE_TRACK.
                switch (mode) {
                    case OFF: {
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    }
                    break;

                    case ONE_TRACK: {
                        String msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    }
                    break;

                    case ALL_TRACKS: {
                        String msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It restores
     * the scroll to the listIndex that savePreferences stored, may start a waiting play, and then
     * tries the cache pass.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27603);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, so listIndex is this screen's own saved
            // position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int lastIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isLoadedPlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped || (paused && other list). A
                // service paused on this same playlist is therefore not restarted from row 0.
                if (audioService.isStopped() || audioService.isPaused() && !isLoadedPlaylist) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
        startCacheStatus();
    }

    //
    // Theme
    //

    private void applyTheme(int themeColor) {
        // -1 means "take the text colour of the toolbar theme"; any other value is used as given.
        // If the theme attribute is missing, the previous toolbarThemeColor stays. The accent
        // colour starts from the same value and is replaced by the theme's accent when that theme
        // resolves.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarThemeColor = themeColor;
        }

        accentColor = toolbarThemeColor;

        int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentTheme), toolbarThemeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its colour.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarThemeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarThemeColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch colour; then the controls keep their background and only the tint is
        // applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // This is the toolbarColor parameter, which shadows the field of the same name, not the
        // swatch stored above.
        applyTheme(toolbarColor);
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this list; the broadcast receiver takes over from
        // there.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // trackTitleView is null after onStop, and playTrack nulls it on purpose, so a new
                // track's title is written here. An existing view keeps the title set by
                // broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position; that shows as 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // progressRunnable reposts itself each second while the service plays, so this
                    // starts the refresh loop.
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();

            updateControls(playing);
        }
    }

    /**
     * Runs the cache pass once both services are bound and the playlist is there, cancelling a
     * pass still running.
     */
    private void startCacheStatus() {
        // The pass reads the playlist and both services. cancel(true) stops an older pass, which
        // checks isCancelled before each row, and its onPostExecute skips the redraw.
        if (serviceBound && cacheBound && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private boolean isTrackSaved(String address) {
        // Null or empty addresses are never saved. Otherwise the answer is whether the cache
        // service's file for the address exists on disk.
        return audioCacheService != null && address != null && address.length() > 0
                && new File(audioCacheService.getFilePath(address)).exists();
    }

    /**
     * Raw AsyncTask: doInBackground reads the activity's fields off the main thread, and
     * onPostExecute redraws on it. activity must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio27603 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is changed, so the list redraws only when a row's state
            // may differ.
            boolean isDirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two policies are read once per pass and apply to every row.
                boolean keepSaved = CachePolicy.isCacheEnabled();
                boolean startQueued = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as the current track.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    String address;
                    boolean currentTrack;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            address = item.uri;
                            currentTrack = item.isSameTrack(currentItem);

                            // Only rows the cache service already knows are checked for downloads
                            // and stale states.
                            if (activity.audioCacheService.contains(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(address);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off or the file
                                    // is gone. For example, with caching disabled every downloaded
                                    // row is reset, whether or not its file exists.
                                    boolean keepTrack = keepSaved && activity.isTrackSaved(address);

                                    if (!keepTrack) {
                                        activity.audioCacheService.setBoolean(address, false);
                                        isDirty = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued row starts downloading without
                                // autoplay; live streams and rows that cannot download are
                                // skipped.
                                if (startQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's current track becomes STOPPED.
                                    if (!currentPlaylist || !currentTrack) {
                                        activity.audioCacheService.setType(address, CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service, STREAMING or
                            // PLAYING while playing and PAUSED while paused. This applies even to
                            // rows not yet in the cache.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setType(address, CacheItem.CacheState.STREAMING);
                                        isDirty = true;
                                    }
                                    else {
                                        activity.audioCacheService.setType(address, CacheItem.CacheState.PLAYING);
                                        isDirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setType(address, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service there is no current track, so only downloaded
                    // flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            if (activity.audioCacheService.contains(address)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(address);
                                if (cacheItem.downloaded) {
                                    boolean keepTrack = keepSaved && activity.isTrackSaved(address);

                                    if (!keepTrack) {
                                        activity.audioCacheService.setBoolean(address, false);
                                        isDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(isDirty);
        }

        /**
         * Runs on the main thread after the pass. A cancelled pass, or one that changed nothing,
         * leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean)result;

            if (!isCancelled() && isDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; setRingtone is the only caller and
     * passes one of the three types.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the button id; back or a tap outside
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

        dlgBuilder.setMessage(msg);
        dlgBuilder.setPositiveButton(android.R.string.ok, buttonListener);
        dlgBuilder.setNegativeButton(android.R.string.cancel, buttonListener);
        dlgBuilder.setOnCancelListener(cancelListener);

        Dialog dialog = dlgBuilder.create();
        dialog.show();
    }

    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved across recreation and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the info dialog; null or empty hides that section's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Runs before each display of a managed dialog. The info dialog is refilled from the trackInfo
     * fields. The spinner dialog starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO: {
                // Filled only while showingTrackInfo is set and the view exists;
                // CloseTrackInfoListener clears the flag on close.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track-has-no-title text rather than a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted, so the saved offset is applied after the dialog has laid out
                            // the description text.
                            final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                a.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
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
            break;

            case DIALOG_GETTINGTRACKINFO: {
                // Set by the track info menu entry, or restored from the saved state in onCreate.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String tmpHtml = item.uri;

                        // A stream whose URI equals lastBadHtml gave no info last time, so the
                        // dialog opens at once with ResolvedTrack.empty() instead of asking again.
                        if (isNewHtml(tmpHtml)) {
                            pendingInfoItem = item;

                            RemoteTrackInfoTask.ResolveListener callback = new TrackResolveListener(this, item);
                            infoTask = new RemoteTrackInfoTask(callback);

                            String[] stations;
                            stations = new String[] {item.uri};
                            ((RemoteTrackInfoTask)infoTask).execute(stations);
                        }
                        else {
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;

                        LoadCallback callback = new MediaInfoLoadCallback(this, item);

                        // Asset tracks are read through a file descriptor from the APK assets; any
                        // other item is fetched over HTTP.
                        if (item.isAsset()) {
                            infoTask = new AssetTrackInfoTask(callback);
                            try {
                                String fileName = item.uri;
                                String assetDir = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name: folder "music" and
                                // uri "a.mp3" open "music/a.mp3". A null or empty folder leaves
                                // the name alone.
                                if (assetDir != null && !"".equals(assetDir)) {
                                    fileName = assetDir + "/" + fileName;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);

                                ((AssetTrackInfoTask)infoTask).execute(new AssetFileDescriptor[] {assetDescriptor});
                            } catch (IOException e) {
                                // The asset could not be opened, so the fetch is dropped; the
                                // message is posted so it shows after this callback returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String tmpHtml = item.uri;
                                            if (!isNewHtml(tmpHtml)) {
                                                return;
                                            }

                                            showToast(getString(R.string.error_getting_media_metadata, item.title));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            infoTask = new HttpTrackInfoTask(callback);

                            String[] urls = new String[] {item.uri};
                            ((HttpTrackInfoTask)infoTask).execute(urls);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String tmpHtml = lastBadHtml;
                            if (!isNewHtml(tmpHtml)) {
                                return;
                            }

                            showToast(getString(R.string.error_getting_stream_metadata));
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Moves the list cursor first. Then, only if the adapter has a row at index and the service
     * exists, it hands the playlist over and starts playback there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the view makes updatePlaybackUi write the new track's title.
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again, and the
                // connection callback repaints the screen; otherwise the screen repaints now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise Playlist.matches
        // decides.
        if (audioService != null && playlist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            return playlist.matches(loadedPlaylist);
        }
        return false;
    }

    private void setTrackTitle(String title) {
        // statusText keeps the text for the saved state and for the no-track checks in the
        // receiver; the view is looked up lazily because onStop nulls it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void updateControls(boolean playing) {
        // Pause shows, and play hides, only when playing this list; in every other case play
        // shows. Stop is not touched here.
        boolean hideMain = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideMain) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideMain) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null means not looked up yet. updatePlaybackUi also reads null as a request to write the
     * title.
     */
    private TextView trackTitleView;

    /**
     * Each run flips the time view between visible and invisible using blinkOn; it is started on
     * pause and stopped on play, stop, prepare and onStop.
     */
    private RepeatingTask titleBlinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time from the service and reposts itself one second later while
     * the service plays. Once playback stops it is not posted again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String timeText) {
        // Looked up lazily, since the controls come from a ViewStub inflated in onCreate.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private SeekBar seekBar;
    private TextView timeCurrentView;

    private boolean blinkOn = false;

    /**
     * Restored from "StatusText" in onCreate and shown through setTrackTitle.
     */
    private String statusText = null;
    /**
     * The running info fetch; the spinner's cancel and onDestroy cancel it, and showTrackInfo
     * clears it.
     */
    Cancellable infoTask;
    /**
     * The row whose info is being fetched; it is saved as a Parcelable so a fetch in progress is
     * known after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * URI of the last live stream that returned no info; isNewHtml compares against it, and it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds share text from a track: title, then any of artist, album and year in parentheses,
     * joined by commas, then the URI for a stream. Title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". With no title the URI is used. The text is then set into the
     * listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;

                if (artistValid || albumValid || yearValid) {
                    text += " (";

                    if (artistValid) {
                        text += artist;
                        if (albumValid) {
                            text += ", " + album;
                        }
                        if (yearValid) {
                            text += ", " + year;
                        }
                    }
                    else if (albumValid) {
                        text += album;
                        if (yearValid) {
                            text += ", " + year;
                        }
                    }
                    else if (yearValid) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setPlaylistFromService() {
        // Brings this list in line with the service's. A different instance that still matches
        // passes its current row over, looked up by item and then by URI when the service's own
        // index does not point at its current item. A non-matching list returns early without
        // handing ours over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // For example, with the service's index at -1 and its current item found at
                    // row 2 here, row 2 becomes current. An item found nowhere gives -1, and the
                    // cursor is left as it was.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied even when both sides are the same instance.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service has no playlist, so the service then takes ours.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Priority: this playlist's order, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            }
            else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Fills the info fields from the item and the resolved stream data, then opens the info
     * dialog. Task fields are cleared at once. All UI work is posted to handler, so it runs on the
     * main thread whichever thread calls.
     */
    void showTrackInfo(AudioItem item, ResolvedTrack resolvedTrack) {
        final AudioItem pendingItem = item;
        final ResolvedTrack info = resolvedTrack;
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTINGTRACKINFO);

                    // Compared by reference with the shared ResolvedTrack.empty() instance; any
                    // other info adds its description to the title and lists the stream status,
                    // listener counts and bitrate.
                    if (info != null && info != ResolvedTrack.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + info.getDescription();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }
                        trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those sections stay hidden in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields above must be set first, because showDialog runs onPrepareDialog,
                    // which copies them into the views.
                    showDialog(DIALOG_TRACKINFO);

                    // A stream that gave nothing is remembered, so it is not asked again.
                    if (info == null || info == ResolvedTrack.empty()) {
                        lastBadHtml = pendingItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Shows trackInfoTitle in the track info dialog, if its view was already built; onPrepareDialog
     * fills the other views when the dialog is shown.
     */
    void updateTitle() {
        TextView titleView = trackInfoView != null ? (TextView)trackInfoView.findViewById(R.id.title_text) : null;
        if (titleView != null && trackInfoTitle != null) {
            titleView.setText(trackInfoTitle);
        }
    }

    /**
     * A newly filled track info dialog opens scrolled to its top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        // Null is never new. For example, with lastBadHtml "x", "x" gives false and "y" gives
        // true.
        return html != null && !html.equals(lastBadHtml);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Android
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It
        // cancels the cache pass, stops the blinker and unbinds both services. It unregisters the
        // receivers that onStart registered and drops cached views so they are looked up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio27603_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Unbinding happens only while the bound flag is set, because unbinding a connection that
        // is not bound throws IllegalArgumentException.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a fetch still running so it does not post a dialog for a destroyed activity.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live info
     * dialog view, so it reflects where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so setupList can scroll back to it later.
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private void savePreferences() {
        // The first fully visible row is stored; -1 (none fully visible) is stored as 0. The
        // playlist's playback state name and current row go alongside, and commit writes at once.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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

    @Override
    protected void onStart() {
        // Binds the player with a START action intent and PLAYER_TYPE 3, unless it is already
        // bound or binding, and binds the cache service. Each receiver is registered only if
        // onStop left it null, so no receiver is registered twice. The seek bar is looked up
        // before the screen is repainted.
        super.onStart();

        PlayerMode mode = PodcastPreferences.getPlayMode(this);

        playerType = mode;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback always follows.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound for the context menu's download entries and their state.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.broadcast.ERROR");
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

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Runs when coming back from a stop. An expandable list asks the manager for its status:
        // EXPANDED expands again, and SAVED reloads the file with a maximum age of 86400000 ms,
        // one day.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio27603_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and the list, and restores saved state. It then
        // picks the playlist source: the manager for expandable lists, or an in-place build from
        // the resource arrays.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27603_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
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

        // The layout must hold R.id.recycler; it is used without a null check here and in many
        // places below.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch or the info dialog was open, which makes the load below accept
            // only a maximum age of 0 instead of one day.
            restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast brings the playlist;
        // otherwise this call decides how the playlist is made.
        if (!Radio27603_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27603_track_types, R.array.Radio27603_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = 0;

                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                else {
                    // 86400000 ms is one day, passed to the manager as the maximum age.
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built from the four resource arrays, with the
                // current shuffle order and repeat OFF, and bound to the list right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio27603/radio_playlist_216071_137436_27603";
                Playlist.PlaylistExpander builder = expander.withTracks(this, R.array.Radio27603_track_files, R.array.Radio27603_track_titles, R.array.Radio27603_track_descriptions, R.array.Radio27603_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = getClass().getName();
                this.playlist = builder.build();

                setupList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; a restore keeps the saved ones, so the
            // refresh item reflects the earlier state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27603_track_types, R.array.Radio27603_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio27603_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read Radio27603_playlist.json with the given maximum age. The
        // outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.action.LOAD", null, this, Radio27603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27603_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Puts a playlist shell (id, order, repeat OFF, owner) in the manager's static slot, then
        // sends the array resource ids for it to expand and save. The spinner runs until EXPANDED
        // or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27603_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio27603/radio_playlist_216071_137436_27603";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Playlist playlist = builder.build();
        Radio27603_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27603_track_files);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27603_track_titles);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27603_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27603_track_types);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27603_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    //
    // Context menu
    //

    @Override
    public final void onItemClick(int index) {
        // Negative rows are ignored; a valid tap plays that row through playTrack.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id is the row index, which
        // onContextItemSelected reads back. A null item still gets the feature entries under a
        // generic header, but no info or download entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // A remote file can be downloaded (and played); a download running can be cancelled,
            // a downloaded file deleted. onContextItemSelected handles these groups.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without the cache service, CacheItem.empty() stands for the row's state.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onItemContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        boolean handled = false;

        if (index != -1) {
            handled = true;

            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // With write-settings allowed, only storage permission is left to check;
                        // otherwise the system settings screen comes first, then onActivityResult
                        // continues the chain.
                        if (canWriteSettings()) {
                            requestSaveForType(1, index);
                        }
                        else {
                            setRingtoneRequest(1, index);
                        }
                    }
                }
                break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveForType(2, index);
                        }
                        else {
                            setRingtoneRequest(2, index);
                        }
                    }
                }
                break;

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveForType(3, index);
                        }
                        else {
                            setRingtoneRequest(3, index);
                        }
                    }
                }
                break;

                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // Share text comes from the row's track details, falling back to
                                // the app name if that text is empty.
                                String message = nowPlayingText(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();

                            // The row is stored before showDialog, because onPrepareDialog for the
                            // spinner reads pendingInfoItem to start the fetch.
                            pendingInfoItem = item1;
                            showDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                }
                break;

                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Autoplay true makes the DOWNLOADED broadcast play the row in
                                // AudioCacheServiceReceiver. Without a bound cache service, the
                                // same request goes out as a started-service intent.
                                audioCacheService.download(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The same download without autoplay, so the file is only cached.
                                audioCacheService.download(item1.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                }
                break;

                case 14: {
                    // Groups 14 and 15 both play the row.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track in a
                        // matching playlist; other rows are ignored.
                        boolean cuedTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (cuedTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean cuedTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (cuedTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                        }
                    }
                }
                break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;

                        // For the current track the player is released first. In both branches the
                        // row's cache int is set to 0, and the list redraws whenever an entry
                        // changed.
                        boolean cuedTrack = playlist.matches(audioService.getPlaylist())  && playlist.isCurrentIndex(index);

                        if (cuedTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                String address = playlist.getItemUri(index);
                                audioCacheService.setInt(address, 0);
                            }
                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            String address = playlist.getItemUri(index);
                            audioCacheService.setInt(address, 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file, either through the bound service or by
                                // a DELETE intent when it is not bound.
                                audioCacheService.deleteItem(item1.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Both the OK button and cancel clear showingTrackInfo, so the info dialog is not refilled or
     * saved as open after it closes.
     */
    private final class CloseTrackInfoListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    }

    /**
     * Saved in the instance state, and read by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * The managed dialog API creates each id once and reuses it. The spinner's cancel removes its
     * dialog so a fresh one is built next time, and showTrackInfo removes it the same way.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTINGTRACKINFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does anything only while a fetch is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACKINFO: {
                // Inflated without a parent because the AlertDialog hosts it; the field keeps it
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                Dialog dialog1 = alert.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new CloseTrackInfoListener())
                        .setOnCancelListener(new CloseTrackInfoListener())
                        .create();

                dialog = dialog1;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    //
    // Menu
    //

    private MenuItem refreshMenuItem;
    /**
     * A spinner asked for before the menu existed; onCreateOptionsMenu replays it and saved state
     * keeps it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the menu; set for expandable playlists.
     */
    private boolean needRefresh;

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is only remembered in progressPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    void stopRefreshAnimation() {
        // progressPending is cleared even without a menu item, so a spinner that was never shown
        // is not replayed.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        // Share is shown as an action when shareVisible is set, otherwise removed. Refresh stays
        // only when needRefresh is set; otherwise refreshMenuItem is nulled so spinner calls only
        // record the request.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Sets the mode on the service, on this playlist, and under REPEAT_MODE in shared
        // preferences. The options-menu paths pass null and so show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
        // The service's playlist can be another instance, so it is updated too. The mode is stored
        // under PLAYLIST_MODE in the same preferences file as the repeat mode.
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }

        Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.playbackOrder = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylist() {
        // The playlist goes in the static slot before the SAVE intent is sent, so it is there when
        // the manager handles the save.
        Intent intent = new Intent("com.mivorio.dev137436.app216071.Radio27603.PlaylistManager.action.SAVE", null, this, Radio27603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27603_playlist.json");
        Radio27603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;

        String message = null;

        // Items left unhandled here go to the superclass. The shuffle items are marked unhandled
        // after setting the mode, so the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.share: {
                itemHandled = true;

                message = "";

                // With a track loaded, the text is the service's title (unless it is the no-track
                // text) plus the URI for a stream. Otherwise it comes from the playlist's current
                // row, and an empty result becomes the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += streamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
            }
            break;

            case R.id.stop: {
                itemHandled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.refresh: {
                itemHandled = true;
                // The list position is saved first, so setupList can scroll back to it once the
                // expanded playlist arrives.
                savePreferences();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);

                itemHandled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);

                itemHandled = false;
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only with a playlist; without one they fall
                // through to the superclass.
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                itemHandled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
            }
            break;

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            default: {
                itemHandled = false;
            }
            break;
        }

        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }
}
