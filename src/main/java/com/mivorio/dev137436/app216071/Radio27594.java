/*
 * Drives a radio-style audio screen: a RecyclerView of playlist rows, play, pause, stop, previous
 * and next controls, a track-info dialog, and per-row actions for ringtones, sharing and
 * downloads. Playback goes through AudioService and downloads through AudioCacheService; onStart
 * binds both and registers four broadcast receivers, and onStop undoes all of it, so the service
 * fields can be null whenever the activity is not started. The playlist is either built straight
 * from resource arrays in onCreate or, when expandable, requested from Radio27594_PlaylistManager
 * by intent and taken back from its static cached playlist when a LOADED or EXPANDED broadcast
 * arrives. Once both services are bound and a playlist exists, CacheCheckTask reconciles each
 * row's cache entry with what the service is doing and then redraws the list. Track info flows
 * from the context menu into a progress dialog, whose preparation starts a lookup task; that
 * task's callback opens the info dialog.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the list, which is why refreshPlaylistAdapter hands the adapter this
 * three times.
 */
public class Radio27594 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the codes 1, 2 and 3 that the storage-permission requests and
     * onRequestPermissionsResult use for ringtone, notification and alarm.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Returned as the analytics activity type, and lower-cased by getEventKey, which gives
     * "radio_event".
     */
    private static final String PODCAST_ACTIVITY_SHORT = "Radio";
    /**
     * Cache file name handed to AudioCacheService.switchCache as soon as the cache service
     * connects, so later cache lookups in this activity use this file.
     */
    private static final String CACHE_FILENAME = "Radio27594_cache.dat";
    /**
     * Playlist file name sent as the FILENAME extra with every LOAD, SAVE and EXPAND request to
     * the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Radio27594_playlist.json";
    /**
     * savePreferences writes all three keys into this activity's private preferences, and
     * refreshPlaylistAdapter reads the list index back to restore the scroll position.
     */
    private static final String PREFS_LISTINDEX = "listIndex";
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read in onCreate, so
     * the track-info dialog and its text survive a rotation.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Bundle key for lastBadHtml, so a stream that returned no info is not queried again after a
     * rotation.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Bundle key for the item whose info lookup was in progress; finding it in onCreate marks a
     * lookup as started.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";

    /**
     * Bundle keys for the refresh-spinner request, the presence of the refresh action, and whether
     * the playlist is expandable.
     */
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the activity's managed dialogs, used with showDialog, removeDialog, onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Id given to every PlaylistExpander this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_CACHE_KEY = "Radio27594/radio_playlist_216071_137436_27594";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the max age passed to loadPlaylistFromCache on
     * a normal start and in onRestart.
     */
    private static final long CACHE_MAX_AGE = 24 * 60 * 60 * 1000;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one resolver serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static ActivityHelper sParentResolver = new ActivityHelper();
    /**
     * -1 means no colour chosen yet; onCreate replaces it with AppInfo.getDefaultColor, and the
     * share fallback passes it to AppInfo.getAppName.
     */
    int themeColor = -1;
    // Tab colors
    private int toolbarColor;
    /**
     * Holds a ringtone, notification or alarm request (1, 2 or 3) and its row while the app waits
     * for a permission result or returns from the settings screen; -1 in both fields means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private int currentColor = -536870913;
    private int currentAccentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart and playTrack do not
     * bind a second time while the first connection is still on its way.
     */
    private boolean serviceBindStarted = false;
    /**
     * Each run flips the time text between visible and invisible, which makes the elapsed time
     * blink while playback is paused. Paused states start it; Playing, Preparing, Stopped and
     * onStop stop it and force the text back to visible so it is not left hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(
            new Runnable() {
                public void run() {
                    if (timeCurrentView != null) {
                        if (textVisible)
                            timeCurrentView.setVisibility(View.VISIBLE);
                        else
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        textVisible = !textVisible;
                    }
                }
            });
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * These flags gate which rows onItemContextMenu adds and which actions onContextItemSelected
     * carries out; the share-action flag also controls the toolbar share item.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean textVisible = false;
    /**
     * Each receiver is registered in onStart only when its field is null, and unregistered and
     * nulled in onStop, so each start registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created on the UI thread; lookup callbacks post through it so that dialog and field work
     * runs on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    private Playlist playlist;
    private CacheStore playlistHolder;

    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onCreate loads from cache, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Null when the menu has no refresh action or has not been created yet; showRefreshSpinner
     * then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it and
     * hideRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * When true, the first track plays as soon as both the playlist and the audio service are
     * available; whichever of onServiceConnected or refreshPlaylistAdapter gets there first clears
     * it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; saved in the bundle and cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the track-info dialog. showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and the bundle carries them across a rotation.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved in the bundle so onCreate knows a lookup was
     * under way, and cleared as soon as a result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last stream whose lookup returned no info. It is written from the lookup
     * callback, and isNewHtml compares against it to skip asking again.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup; the progress dialog's cancel handler and onDestroy cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * The latest cache pass; startCacheCheck and onStop cancel it before it is replaced or
     * dropped.
     */
    private CacheCheckTask cacheCheckTask;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set by the connection callbacks and cleared in onStop after unbinding; startCacheCheck
     * requires both to be true.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;

    /**
     * Mirrors the text last put in the title view by setTrackTitle, so it can be saved and
     * restored and compared against the no_track string.
     */
    private String statusText;

    /**
     * On connect it takes the service out of the binder, points it at this activity's cache file,
     * and tries the cache pass, which runs only if the audio service is also bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, which is unwrapped and cast
            // here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Switching files must happen before startCacheCheck, or the pass would read another
            // cache's entries.
            audioCacheService.switchCache(CACHE_FILENAME);
            startCacheCheck();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistHolder = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect it refreshes the controls, then reconciles playlists: a matching non-empty
     * service playlist replaces the local one so the list shows the service's current track, while
     * an empty or missing one is given the local playlist. A service playlist that does not match
     * is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation; updatePlaybackUi does nothing unless the
            // service is already on this playlist.
            updatePlaybackUi();

            // If the service is already paused on this playlist when the activity binds, the blink
            // starts right away, since no state broadcast will arrive to start it.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused &&
                        blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own object keeps both sides on one instance, so index
                    // changes made by the service show up in the list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // player type 3 is the radio player
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An autoplay requested before the service was bound is carried out here.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Called whether or not a playlist exists; startCacheCheck itself waits for both
            // bindings and a playlist.
            startCacheCheck();
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Background pass over the playlist that brings each row's cache entry into line with the
     * cache policy, the files on disk and the service's playback state. doInBackground returns
     * true when it changed any entry, and onPostExecute then redraws the list.
     */
    final class CacheCheckTask extends AsyncTask<Void, Void, Boolean> {
        /** Set by startCacheCheck before it runs; read without a null check in doInBackground. */
        Radio27594 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true on any change to a cache entry; it is the only thing that decides
            // whether the list is redrawn.
            boolean modified = false;

            // Both the playlist and the cache service are needed; without either there is nothing
            // to reconcile and the pass returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policy values are read once, so one pass uses a consistent setting for
                // every row.
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem nowPlaying = null;
                    // A playlist the service is not playing makes nowPlaying the AudioItem.empty()
                    // value, so no row matches and every stale PLAYING/STREAMING mark is cleared.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so cancel(true) from
                    // startCacheCheck or onStop ends the pass between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameTrack(nowPlaying);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded mark is cleared when caching is off or the file is
                                // gone from disk; a present file with caching on keeps its mark.
                                if (cacheItem.downloaded) {
                                    if (!cachingEnabled || !activity.isCacheFilePresent(uri)) {
                                        // No caching or not yet cached, remove from cache helper
                                        activity.audioCacheService.setBoolean(uri, false);
                                        modified = true;
                                    }
                                }
                                CacheState origType = cacheItem.state;
                                // With auto-download on, a queued entry starts a background
                                // download, but only for downloadable items that are not live
                                // streams.
                                if (autoDownload && origType == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (origType == CacheState.PLAYING || origType == CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !matches) {
                                        activity.audioCacheService.setType(uri, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Runs whether or not the uri already had a cache entry, so the
                            // current row gets a state even when it was never cached. The state is
                            // STREAMING or PLAYING while playing, or PAUSED while paused; any
                            // other service state leaves it alone.
                            if (isPlayingPlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setType(uri, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setType(uri, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setType(uri, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, but if cache is disabled, remove cache markers
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cachingEnabled || !activity.isCacheFilePresent(uri)) {
                                        // No caching or not yet cached, remove from cache helper
                                        activity.audioCacheService.setBoolean(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService helper = activity.audioCacheService;
                }
            }

            // False whenever either precondition failed, so onPostExecute skips the redraw.
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // onPostExecute runs on the UI thread; a cancelled or no-change pass leaves the list
            // as it is.
            if (!isCancelled() && aBoolean) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Runs the cache pass once both services are bound and the playlist is there, cancelling a
     * pass still running.
     */
    private void startCacheCheck() {
        if (serviceBound && cacheServiceBound && playlist != null) {
            if (cacheCheckTask != null) {
                cacheCheckTask.cancel(true);
            }
            // A new task is made for each pass because an AsyncTask can be executed only once.
            cacheCheckTask = new CacheCheckTask();
            cacheCheckTask.activity = this;
            cacheCheckTask.execute();
        }
    }

    /**
     * False for a null or empty uri or when the cache service is not bound; otherwise it checks
     * whether the file exists at the path the cache service gives for that uri.
     */
    private boolean isCacheFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on the
     * same track. If the service's playlist is not the activity's and does not match the new one,
     * the method returns without handing anything over. Otherwise the service's current index is
     * kept when it still points at the playing item; if not, the item is looked up in the new
     * list, first as an item and then by uri. Example: the service is on an item now at index 4 of
     * the new list, so the new list's current index becomes 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // -1 means the service playlist has no current index, which sends the code
                    // straight to the lookup by item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Locate the track the service is on within the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup fails this check and leaves the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over, so the new list reports playing or
                // paused the same as the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds share text from an item. Title with artist, album and year gives "Title (Artist,
     * Album, Year)"; a missing part is dropped along with its comma, for example title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". For streams a space and the uri are
     * appended; with no title only the uri is used. The result is wrapped in the listening_to
     * string.
     */
    private String formatTrackText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                if (validArtist || validAlbum || validYear) {
                    result = result + " (";
                    if (validArtist) {
                        result = result + artist;
                        if (validAlbum) {
                            result = result + ", " + album;
                        }
                        if (validYear) {
                            result = result + ", " + year;
                        }
                    } else if (validAlbum) {
                        result = result + album;
                        if (validYear) {
                            result = result + ", " + year;
                        }
                    } else if (validYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (item.isStream()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a sound: it records the request in the pending fields, then either
     * asks for storage permission (with an explanation dialog first when Android advises one) or,
     * if already granted, sets the sound now and clears the pending fields. A granted request ends
     * in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user has seen it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog listener reads pendingRequestCode rather than
                                        // the parameter; both hold the same value because it was
                                        // stored just above.
                                        ActivityCompat.requestPermissions(Radio27594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative answer reaches this listener too, because
                                        // showPermissionDialog gives both buttons the same
                                        // listener.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
            // The codes 1, 2 and 3 are the same as the context-menu group ids for ringtone,
            // notification and alarm.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it a max age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.LOAD",
                null, this, Radio27594_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(playlistIntent);
    }

    /**
     * Fills the track-info fields from a stream lookup result and opens the info dialog. It may be
     * called from a lookup callback, so the dialog work is posted to the handler. The pending item
     * and task are cleared first, so a rotation after this point does not restart the lookup.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
		            /* 
		             * Track information
		             */
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // The empty sentinel is compared by reference, so any other result, even one
                    // with blank fields, builds the listener block.
                    if (track != null && track != ResolvedTrack.empty()) {
                        if (track.getDescription().length() > 0) {
                            // The station's description follows the item title after a blank line.
                            trackTitle = item.title + eol + eol + track.getDescription();
                        } else {
                            trackTitle = item.title;
                        }

                        // Builds one line per value: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackShoutcast = (track.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // A stream lookup gives no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the file-info callbacks (Radio27594$16, $17) once the track fields are set. As in
     * showTrackInfo, the lookup is over, so a rotation will not restart it, and the dialog shown
     * next opens at the top.
     */
    void updateTrackViews() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener ok,
                                      DialogInterface.OnCancelListener cancel) {
        // Explain why the permission is required and ask to grant.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Shows pause only when playback is running and the service is on this playlist; in any other
     * case play is shown. The buttons are looked up lazily, so this works before onCreate has
     * cached them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null or for the uri that last returned no info, which stops an immediate repeat of
     * a failed stream lookup.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why the app needs write-settings access and, on OK, opens the system screen for
     * this package. The result comes back to onActivityResult, which continues with the
     * storage-permission step for the stored request.
     */
    private void showRequestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button falls into this default case and drops the
                            // pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Applies a shuffle setting to the local playlist and to the service's playlist, which can be
     * different objects, and stores it under PLAYLIST_MODE in the shared AudioActivity
     * preferences. commit writes synchronously. A null or empty message, as the options menu
     * passes, shows no toast.
     */
    private void setPlaylistMode(final PlaybackOrder newOrder, final String message) {
        if (playlist != null)
            playlist.playbackOrder = newOrder;

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = newOrder;
        }

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27594_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared static resolver with the "material" key.
        return sParentResolver.isParentReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return PODCAST_ACTIVITY_SHORT;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, stores it under REPEAT_MODE
     * in the same preferences as the shuffle setting, and shows the message only when it is
     * non-empty.
     */
    private void setRepeatMode(final RepeatMode newMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and then retargeted, so quick taps replace the
     * visible message.
     */
    private void showToast(final String message) {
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
     * Looks the time view up lazily; a missing view makes this a no-op.
     */
    private void setTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Colours the controls, title and time text. A color of -1 takes the text colour from the
     * toolbar theme, and leaves the previous colour if that theme cannot be resolved; the accent
     * colour is derived from the theme when it resolves and otherwise equals the main colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            currentColor = color;
        }

        currentAccentColor = currentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            currentAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }

        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(currentColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index points at an
     * item, the item is not a live stream, and, for ringtones only, the phone check passes. A
     * toast explains whichever check failed; otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(final int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // isNonGsmPhone is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE; in that case ringtones are refused, while notification
                        // and alarm sounds go ahead.
                        if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local current index first, then plays only if the adapter has an item at that
     * index and the service is bound. The playlist is handed to the service before the play
     * intent, so TRACK_INDEX refers to this list. Without a bound service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the service's
            // title again, since it only sets the title when this field is null.
            trackTitleView = null;
            // Starting the service with the intent does not bind it, so a bind is started here if
            // none exists; an existing binding refreshes the controls at once instead.
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption) {
                // The ringtone row appears under the same phone check that setAsRingtone applies.
                if (isNonGsmPhone()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // 13 cancel, 19 delete, 11 download and play, 12 download: by the cache's entry.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service an empty entry is used, so the row offers download
                // options.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(final String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private static String getEventKey() {
        return PODCAST_ACTIVITY_SHORT.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track arrays through the playlist manager. A configured but
     * empty expander playlist is stored as the manager's cached playlist, and the intent carries
     * the resource ids and file name with saving after expansion turned on. The spinner stays
     * until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio27594_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = PLAYLIST_CACHE_KEY;
        expander.expandMode = ExpandMode.AUTOMATIC;
        // Read before the new playlist exists, so the current shuffle setting carries over into
        // the expanded list.
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Playlist playlist = expander.build();
        Radio27594_PlaylistManager.setCachedPlaylist(playlist);

        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27594_track_files);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27594_track_titles);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27594_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27594_track_types);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The application context was used for the intent, so the service is not tied to this
        // activity instance.
        Radio27594.this.startService(playlistIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the row saved by savePreferences (0 when none was saved). A pending autoplay plays track
     * 0 only when the service is stopped, or paused on another playlist; either way the request is
     * dropped.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio27594));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt(PREFS_LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean seeingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !seeingSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
        startCacheCheck();
    }

    /**
     * The shown playlist's order, else the service's, else SEQUENTIAL.
     */
    private PlaybackOrder getPlaylistMode() {
        PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREFS_LISTINDEX, index);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded, and the service's playlist
     * matches it; most of the UI updates depend on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no runtime grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when there is no TelephonyManager or the device reports any phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNonGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * until onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not show a spinner that is no
     * longer wanted.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int tabColor, int swatchColor) {
        // A tabColor of -1 leaves the header background as it is, but the control colours are
        // still applied.
        if (tabColor != -1) {
            toolbarColor = tabColor;
            LinearLayout audioPlayerHeader = (LinearLayout) this.findViewById(R.id.music_controls);
            if (audioPlayerHeader != null) {
                audioPlayerHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons, but only when the service is on this
     * playlist. A position of -1 shows "0:00". While playing it schedules progressUpdater one
     * second later, which keeps the display moving after that.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view reference was cleared, as playTrack and
                // onStop do.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTitle());
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service is playing; the chain ends on the first run after playback stops. Without a seek
     * bar only the time text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    seekBar.setMax(audioService.getDuration());
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed over through the manager's static setCachedPlaylist before the SAVE
     * intent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.SAVE",
                null, this, Radio27594_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio27594_PlaylistManager.setCachedPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the write-settings screen: if writing is now allowed and a request is pending, it
     * continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends its current index (0 without a playlist).
     * Previous and next go to the service when it is on this playlist; otherwise they move only
     * the local index and redraw the rows. Shuffle toggles, and repeat steps through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play sends PLAYER_TYPE 3 as well, the same value the bind intent in
                        // onStart uses.
                        playIntent.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // With the service on another list, previous only moves the highlighted
                        // row; nothing starts playing.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any order other than SEQUENTIAL counts as shuffled, so the tap switches back
                    // to SEQUENTIAL.
                    if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
                        setPlaylistMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS.
                    RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index, as set in
     * onItemContextMenu; an index of -1 and unknown groups go to the superclass. Each handled
     * group returns true even when its option flag is off, so the menu is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Both steps remember the request in the pending fields: write-settings access
                    // is needed first, then storage permission.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            showRequestWriteSettings(1, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            showRequestWriteSettings(2, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            showRequestWriteSettings(3, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case 4:
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                // formatTrackText wraps its result in listening_to, so the
                                // app-name fallback below applies only when that string comes out
                                // empty.
                                String title = formatTrackText(item1);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                    result = true;
                    break;

                /*
                 * Show track information
                 */
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Only the item is stored and the progress dialog shown;
                            // onPrepareDialog starts the actual lookup, so a recreated dialog
                            // after a rotation starts it again.
                            pendingTrackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                }
                break;

                /*
                 * Download and play item
                 */
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // A bound cache service downloads directly with autoplay on; otherwise
                            // an intent carries the uri and the AUTOPLAY flag, and
                            // AudioCacheServiceReceiver plays the row when the DOWNLOADED
                            // broadcast arrives.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
                                i.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                }
                break;

                /*
                 * Download item in background
                 */
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            } else {
                                Intent i2 = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i2.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
                                i2.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
                                startService(i2);
                            }
                        }
                    }
                    result = true;
                }
                break;

                /*
                 * Cancel download of an item
                 */
                case 13: {
                    // Cancelling needs the bound cache service; with it unbound nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem i3 = playlist.getItem(trackIndex);
                        if (i3 != null) {
                            audioCacheService.cancelDownload(i3.uri);
                        }
                    }
                    result = true;
                }
                break;

                /*
                 * Play this track now
                 */
                case 14: {
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }

                case 15: {
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }

                case 16: {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    result = true;
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i2);
                    }
                    result = true;
                }
                break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean itemChanged = false;
                        // On the playing row the player is released before the cache entry is
                        // reset; any other row only has its entry reset. Both paths redraw, but
                        // without a bound cache service nothing changes.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setInt(playlist.getItemUri(trackIndex), 0);
                            }
                            itemChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setInt(playlist.getItemUri(trackIndex), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                }
                case 19:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            // A bound cache service deletes directly; otherwise the DELETE intent
                            // asks the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent i4 = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i4.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", item1.uri);
                                startService(i4);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the controls and list, restores the dialog and spinner state, then gets a playlist.
     * An expandable playlist is loaded from cache through the playlist manager, while a fixed one
     * is built from the resource arrays at once. If the manager is already loading or expanding,
     * the activity only waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27594_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 (NO_ID) keeps the inflated root's own id (R.id.music_controls), which
            // onToolbarSwatchReady looks up to colour the header.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its size, so
        // item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }

        boolean startedGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                // A saved item means a lookup was in progress before the rotation.
                startedGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        // Autoplay never carries over a recreation.
        pendingAutoPlay = false;
        if (!Radio27594_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27594_track_types, R.array.Radio27594_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 as the max age instead of one day when the info dialog was open or a
                // lookup was under way.
                loadPlaylistFromCache(showingTrackInfo || startedGettingTrackInfo ? 0 : CACHE_MAX_AGE);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = PLAYLIST_CACHE_KEY;
                expander = expander.withTracks(this, R.array.Radio27594_track_files, R.array.Radio27594_track_titles, R.array.Radio27594_track_descriptions, R.array.Radio27594_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After a rotation the restored flags are kept; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio27594_track_types,
                        R.array.Radio27594_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or defers it until the menu exists.
            if (Radio27594_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Set the initial rotation to match the current setting
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // Stored for comparison with later rotations.
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so per-show content
     * belongs in onPrepareDialog; the progress dialog is removed after each lookup, so each lookup
     * gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The builder sets the title, the custom view, an OK handler and a cancel
                // handler, then create() makes the dialog. Both handlers clear showingTrackInfo
                // so a rotation does not reopen it.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task, drops the pending item and
                // removes the dialog, so the next request starts clean.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins the share item as an action with an icon (or removes it when
     * sharing is off), and keeps the refresh item only for expandable playlists. A spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu. Items that leave result false, such as the shuffle entries or
     * repeat entries without a playlist, are passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.share: {
                String title = "";
                // A current track on the service is shared by title, unless that title is the
                // no_track placeholder, with the uri added for streams; without one the local
                // current item is used, and the app name is the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                result = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;

            case R.id.refresh: {
                // Saving first stores the scroll position that refreshPlaylistAdapter restores
                // once the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }

        if (result != true) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the track fields into the views,
     * hiding each section whose text is empty. For the progress dialog it starts the lookup: a
     * live stream queries its server unless that uri failed last time, an asset file is read
     * through a file descriptor, and any other file is read over HTTP.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        trackInfoTitleText.setText(trackTitle);
                    } else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // Posted so the scroll applies after the dialog has laid out
                                    // its text; before layout the view has nothing to scroll.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed goes straight to an empty result instead
                    // of a new request.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.ResolveListener callback = new RemoteTrackInfoTask.ResolveListener() {
                            public void onError(final String html, final int errorCode) {
                            }

                            public void onResolved(final ResolvedTrack track) {
                                // Reference comparison with the empty sentinel, as in
                                // showTrackInfo.
                                if (track == null || track == ResolvedTrack.empty()) {
                                    // Remember the stream that returned no information
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, track);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // The file's metadata (artist, album, year) fills the track fields.
                    final LoadCallback callback = new Radio27594$16(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
                        trackInfoTask = loader;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one; for
                            // example folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor
                                    = getAssets().openFd(assetPath);
                            loader.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ResolvedTrack.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, such as after the lookup already finished, the progress
                // dialog is removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * A granted request sets the sound for the stored row; cancelled requests arrive with empty
     * arrays and do nothing. The pending fields are cleared for every request code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only, the manager's last status decides what happens: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status leaves the current
     * list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27594_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(CACHE_MAX_AGE);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the open dialog only; otherwise the stored field is not
     * saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start, so a preference change made elsewhere applies when the user returns.
        streamMode = PodcastPreferences.getPlayMode(this);

        // The bind intent carries the START action and PLAYER_TYPE 3; onServiceConnected finishes
        // the setup once the service is available.
        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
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
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app216071.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(cacheReceiver, filter);
        }

        // The seek bar is looked up again on each start because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // With no service bound yet this does nothing; the connection callback refreshes the
        // controls later.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is busy, cancels the
     * cache pass, stops the blink with the time made visible, unbinds both services, unregisters
     * all receivers and drops cached views. The binding flags are reset, so the next onStart binds
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio27594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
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
     * Any cache broadcast redraws the rows so their download state is current. A DOWNLOADED
     * broadcast with AUTOPLAY set plays the row whose uri matches, if that uri is still in the
     * playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // A finished "download and play" plays its row.
            if ("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())
                    && intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false) && playlist != null) {
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
                if (playlist.isValidIndex(trackIndex)) {
                    playTrack(trackIndex);
                }
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service is on this playlist; broadcasts about
     * another list are ignored. State changes update buttons, blink, seek bar and title, then
     * start a cache pass and redraw the rows so the playing mark moves.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(action)) {
                    String sstate = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state string is ignored.
                    PlaybackState state = PlaybackState.named(sstate);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Paused:
                            // Paused keeps the position on screen but makes it blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Preparing: {
                            // Preparing shows the pause button early and resets the position to
                            // zero for the new track.
                            if (audioService != null)
                                setTrackTitle(audioService.getTitle());
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }

                        case Stopped:
                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only if it is not already the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Clear any current track text
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    startCacheCheck();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in the broadcast extra (0 when missing), while the
                        // duration is read from the service.
                        final int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        final int position = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder; a real text arriving while the service
                    // is stopped is blanked instead, so a stopped player does not show a stale
                    // title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear any current status text
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(action)) {
                    // An error message is shown in the title line; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's cached
     * playlist, reset repeat to OFF, keep the shuffle order, sync the service and refresh the
     * list; only LOADED saves afterwards. NOT_LOADED falls back to expanding from resources, and
     * an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean switchedPlaylist = true;
                // Worked out before the playlist field is replaced: switchedPlaylist stays true
                // only when the service is bound and its playlist is missing or matches the list
                // shown until now, and in that case the service is given the new list.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    switchedPlaylist = false;
                }
                RepeatMode defRepeatMode = RepeatMode.OFF;
                // Read from the old playlist before it is replaced, so the shuffle setting
                // survives the reload.
                PlaybackOrder defPlaybackOrder = getPlaylistMode();
                Playlist newPlaylist = Radio27594_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat resets to OFF on each load. Playback order is kept from the list
                    // shown before (getPlaylistMode).
                    playlist.repeatMode = defRepeatMode;
                    playlist.playbackOrder = defPlaybackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (switchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service already paused on the reloaded playlist starts the blink, since no
                    // state broadcast will announce it.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused &&
                                blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays, which also
                // shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchedPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    switchedPlaylist = false;
                }
                RepeatMode defRepeatMode = RepeatMode.OFF;
                PlaybackOrder defPlaybackOrder = getPlaylistMode();
                Playlist newPlaylist = Radio27594_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defRepeatMode;
                    playlist.playbackOrder = defPlaybackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (switchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no cached playlist to hand over.
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String sstatus = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
                if (sstatus != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING triggers a response.
                    status = PlaylistStatus.valueOf(sstatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
