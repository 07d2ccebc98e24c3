/*
 * Runs a radio playlist screen. It builds or loads the station list from resource arrays, shows it
 * in a RecyclerView, and hands playback to a bound AudioService by sending it start intents, while
 * a bound AudioCacheService tracks downloads. Two service connections, four broadcast receivers
 * (registered in onStart, dropped in onStop) and a background CacheStatusTask keep the rows,
 * play/pause buttons, seek bar and elapsed time in step with both services. Long-pressing a row
 * offers track info, setting the file as a ringtone, notification or alarm sound behind permission
 * prompts, sharing, and cache downloads. Track info comes from asynchronous lookups that end in
 * one of two numbered dialogs, and the fields those dialogs show survive restarts through the
 * saved instance state.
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
 * The activity is its own click, row-click and row context-menu listener. The control buttons
 * wired in onCreate and the adapter built in refreshPlaylistView therefore report back to the
 * methods below.
 */
public class Radio27602 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance shares it; only isParentReachable consults it.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored across restarts, and the Stopped
     * and now-playing handlers compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects and cleared in onDestroy, so nearly every
     * playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until a disconnect or onStop. Together with
     * serviceBound it is a precondition of startCacheStatus.
     */
    private boolean cacheServiceBoundFlag;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one pass is kept here: startCacheStatus cancels the previous one before starting
     * another, and onStop cancels it and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated when dialog 2 is first built. Null until then, so updateTrackInfoViews and
     * onSaveInstanceState do nothing with it before that.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is captured in onSaveInstanceState only
     * while dialog 2 is showing, reset to 0 for each new lookup result, and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * The title and the four fields below are what dialog 2 shows. A null or empty field hides
     * that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 is shown, read in
     * onPrepareDialog, and cleared when a result arrives or the lookup is cancelled. A non-null
     * value saved in the bundle makes onCreate treat the screen as viewing track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and set back to null when a result comes in.
     */
    Cancellable trackInfoTask;
    /**
     * Uri of the last stream whose status lookup reported an error. Being volatile, a write from
     * any thread is visible to the next read, and isNewBadHtml compares against it to skip asking
     * that stream again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded. This decides
     * whether loading goes through the playlist manager, whether onStop saves the playlist, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears it. When true, the next service connection or refreshPlaylistView starts
     * track 0 and then clears it again.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a requested refresh animation while the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the animation once the item is there. The flag is saved across
     * restarts.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is up. The OK button and cancel clear it, and it is saved so that a
     * restart reopens the dialog's state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore pendingDialogHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no colour chosen yet; onCreate then fills in the app's default colour, which is
     * later passed to AppInfo.getAppName for share text.
     */
    int themeColor = -1;
    /**
     * Together with pendingItemIndex this holds a set-as request that is waiting for a permission.
     * The first is the sound code (1 ringtone, 2 notification, 3 alarm) and the second is the
     * playlist row. -1 in both means nothing is pending, and every decline, cancel or completion
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor overwrites it and tints the play, pause and stop icons
     * and the title and time texts with it.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;
    /**
     * serviceStarted is set before bindService returns, so a second onStart before the connection
     * arrives does not bind again. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Blink phase. It is flipped on each run of blinkHelper, so the time view alternates between
     * shown and hidden.
     */
    private boolean textColorVisible = false;
    /**
     * Created with the activity, so lookup callbacks post their UI updates through it onto the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connection this adopts or hands over the playlist, refreshes the controls and tries a
     * cache pass; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef, and the result is null-checked
            // before each use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons from the service's current state as soon as the
            // service is reachable.
            updatePlaybackUi();
            // A service already paused on this screen's playlist makes the elapsed time blink
            // straight away, just as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a matching non-empty playlist, that object replaces ours, so
            // both share one list and one current index. If the service holds none or an empty
            // one, ours is handed over. A non-matching, non-empty service playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh asks for track 0 once the service can receive it.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The connection satisfies one of the two binding preconditions of startCacheStatus,
            // so a pass is tried now.
            startCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio27602.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio27602.this.cacheServiceBoundFlag = true;
            // Points the cache service at this screen's own cache file before any pass queries it.
            audioCacheService.switchCache("Radio27602_cache.dat");
            startCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio27602.this.cacheServiceBoundFlag = false;
            // Besides clearing the bound flag, the disconnect drops pendingDialogHelper.
            Radio27602.this.pendingDialogHelper = null;
        }
    };

    // Makes the elapsed time blink while playback is paused.
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run shows the view if the flag is set and hides it otherwise, then flips
                // the flag, so successive runs alternate.
                if (textColorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textColorVisible = !textColorVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and elapsed time from the service and reschedules itself every 1000 ms
     * while the service reports playing; once it stops, the chain ends. A position of -1 shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The maximum is refreshed from the service duration on every tick, so a
                    // duration that changes during playback is picked up.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to text for an item. Title "Song" with artist "A", no album and year
     * "1999" gives "Song (A, 1999)"; a stream then appends a space and its uri. With no title the
     * uri alone is used, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem playing) {
        String text = "";
        if (playing != null) {
            String title = playing.title;
            if ((title != null) && (title.length() > 0)) {
                text = title;
                String artist = playing.artist;
                String album = playing.album;
                String year = playing.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parts are joined with ", " inside one pair of brackets, and the brackets are
                // omitted when artist, album and year are all empty.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (playing.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + playing.uri;
                }
            } else {
                String url = playing.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = playing.uri;
                }
            }
        }
        // The assembled text is always formatted through the listening_to string resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * The first argument is the sound code from the menu group (1, 2 or 3) and the second is the
     * playlist row; both are stored as pending. Without WRITE_EXTERNAL_STORAGE the permission is
     * requested, after a rationale dialog if the system asks for one, with the sound code as
     * request code. With it granted, the file is set at once.
     */
    private void setAudioAsWithPermission(int playlistIndex, int type) {
        pendingRequestCode = playlistIndex;
        pendingItemIndex = type;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                // Either button, or cancelling, clears the pending pair except for the positive
                // button, which keeps it for onRequestPermissionsResult.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound code becomes the request code, and
                                // onRequestPermissionsResult switches on it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio27602.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        playlistIndex);
            }
        } else {
            // The menu code is mapped to the ringtone type that setAudioAs and getAudioTypeName
            // accept; for example, alarm (code 3) becomes type 4. An unknown code does nothing.
            switch (playlistIndex) {
                case 1:
                    setAudioAs(type, 1);
                    break;
                case 2:
                    setAudioAs(type, 2);
                    break;
                case 3:
                    setAudioAs(type, 4);
                    break;
                default:
                    break;
            }
            // The request is complete here, so the pending pair is cleared.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through. The outcome comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistService = new Intent("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.LOAD", null, this,
                Radio27602_PlaylistManager.class);
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27602_playlist.json");
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistService);
    }

    /**
     * Can be called from a lookup callback. It clears the task and pending item at once, then on
     * the handler removes the progress dialog, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    final void showTrackInfo(final AudioItem item, final ResolvedTrack h) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, h);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist if there is one,
     * and stores its name under PLAYLIST_MODE in private preferences. A toast appears only for a
     * non-empty message; the options menu passes null and so changes the order silently.
     */
    private void setShuffleMode(Playlist.PlaybackOrder ordering, String message) {
        if (playlist != null) {
            playlist.playbackOrder = ordering;
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = ordering;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", ordering.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same shape as setShuffleMode, but the service is told through setRepeatMode and the value is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216071.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a stream. With a real result (h non-null and not the empty
     * sentinel, compared by identity), the title gets the station description appended after a
     * blank line, and the status block lists the online flag, listeners, peak, maximum and
     * bitrate, one per line. Otherwise the title stands alone and the empty status block hides its
     * section.
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack h) {
        if (h != null && h != ResolvedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            if (h.getDescription().length() > 0) {
                trackInfoTitle = item.title + newline + newline + h.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (h.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(h.currentListeners), Integer.valueOf(h.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(h.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(h.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(h.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so those sections stay hidden for
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when the caller says playing and
     * this screen's playlist is the service's, so playback of another playlist leaves play
     * visible. Each view is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Runs the cache pass once both services are bound and the playlist is there, cancelling a
     * pass still running.
     */
    private void startCacheStatus() {
        if (serviceBound && cacheServiceBoundFlag && playlist != null) {
            // cancel(true) marks the old pass cancelled, and its loop checks isCancelled before
            // each item, so it stops early instead of racing the new one.
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            // The task reads everything through this field, so it must be set before execute.
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * True only when a cache service is bound, the uri is non-empty and the file at the path the
     * service gives for that uri exists.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the url differs from the last stream that failed; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Stores the pending pair and explains why settings access is needed. The positive button
     * opens the system screen for this package with request code 50, which onActivityResult uses
     * to resume the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app216071"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Carries the track position and player state over from the service's playlist.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // If the service has no playlist, the loaded one is simply handed over. Otherwise, when
        // the old list is not the same object as ours but matches the loaded one, its current
        // index is carried across. For example, old index -1 with the service playing an item
        // found at row 2 of the loaded list sets index 2. A non-matching old list ends the method
        // without handing anything over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if the item there is the one the service is
                    // playing. Otherwise the current item is searched in the loaded list, first as
                    // an item and then by its uri.
                    if ((index == -1)
                            || (!AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state whenever the service had
                // a playlist.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are dropped. The single toast is created lazily and then reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means take the text colour from the toolbar theme; any other value is used as given. The
     * accent colour is derived from the same theme, falling back to the text colour.
     */
    final void applyThemeColor(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = tintColor;
        }
        accentTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape but replaces its colours with the tint.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused. A ringtone (type
     * 1) is refused when isNonPhoneDevice is false, that is, a telephony manager exists and
     * reports PHONE_TYPE_NONE. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and its replies go to SetRingtoneReceiver.
     */
    private void setAudioAs(int playlistIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getAudioTypeName accepts only 1, 2 and 4, so ringtoneType must already
                        // be mapped from the menu code.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getAudioTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isNonPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getAudioTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The time view is looked up on first use and cached until onStop.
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
     * Marks the row current, hands the playlist to the service and sends the play action with the
     * row index. Nothing is sent unless both the adapter's item and the service exist. When the
     * connection is not bound, the same intent is used to bind.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        // recyclerView is set in onCreate, so this assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlistIndex);
            startService(service);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title, since it
            // sets the title only when the view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the title can still be
     * saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException.
     */
    private String getAudioTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static String buildEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores an empty playlist shell with this screen's id, automatic expansion, the current order
     * and repeat off in the manager's static slot. It then asks the manager to expand it from the
     * track resource arrays and save the result. The refresh animation runs until the
     * PLAYLIST_EXPANDED or expanding-error broadcast stops it.
     */
    private void reloadPlaylist() {
        Intent playlistService = new Intent("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27602_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio27602/radio_playlist_216071_137436_27602";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio27602_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio27602_track_files);
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio27602_track_titles);
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio27602_track_descriptions);
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio27602_track_types);
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27602_playlist.json");
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, so scroll position and
     * row views are kept. It then scrolls to the row saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27602));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist, so it never interrupts playback already under way.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || (audioService.isPaused()
                                && (!isPlayingCurrentPlaylist))) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
        // Called after every refresh, because a new playlist may satisfy the last precondition of
        // startCacheStatus.
        startCacheStatus();
    }

    /**
     * Uses this screen's playlist order first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder ordering = null;
        if (ordering == null) {
            if (playlist != null) {
                ordering = playlist.playbackOrder;
            } else if (audioService != null) {
                ordering = audioService.getPlaybackOrder();
            } else {
                ordering = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return ordering;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * player state and current track when a playlist exists. refreshPlaylistView reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * True when the service exists and this screen's playlist matches the one the service holds;
     * most receiver and button paths key on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                    && (playlist != null)
                    && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Below API 23 no runtime grant exists, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the time visible, so stopping during the hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when there is no telephony manager, or when it reports any phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request even when there is no menu item, so a later menu build does
     * not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again if onStop cleared it.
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
     * Acts only when the service is playing this screen's playlist. The title is written only when
     * the cached title view is null. A playing service schedules the first progressUpdater tick,
     * which then keeps itself going.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static slot rather than the intent, so the slot
     * must be set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent playlistService = new Intent(
                "com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.action.SAVE",
                null,
                this,
                Radio27602_PlaylistManager.class
        );
        playlistService.putExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.FILENAME", "Radio27602_playlist.json");
        Radio27602_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistService);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored.
        if (i >= 0) {
            playTrackAt(i);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid row.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isNonPhoneDevice to be true, which setAudioAs checks
            // again.
            if (ringtoneEnabled && isNonPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be downloaded for offline play; the cache tells which step it is at.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service an empty cache item is used, so both download
                // entries are offered. A queued or downloading file offers cancel, and a
                // downloaded one offers delete.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27602_activity_title);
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
        // Delegates to the shared helper, passing "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from requestWriteSettingsPermission. With the setting now granted, a complete
     * pending pair resumes the storage-permission step; otherwise the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAudioAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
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
        if (v != null) {
            int buttonId = v.getId();
            // Play hands the playlist to the service and asks for the current row, or row 0
            // without a playlist.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.mivorio.dev137436.app216071.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
                    startService(service);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SHUFFLE and SEQUENTIAL, and any non-sequential order counts as
                // shuffled.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
                // counts as OFF, so a tap sets ONE_TRACK on the service only.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position put there by onItemContextMenu; -1 is passed to the
        // superclass.
        int playlistIndex = item.getItemId();
        boolean handledItem;
        if (playlistIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 need the write-settings grant first and then the storage
                // permission. For example, choosing alarm on row 5 runs
                // setAudioAsWithPermission(3, 5), which ends in setAudioAs(5, 4).
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(1, playlistIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(2, playlistIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioAsWithPermission(3, playlistIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(playlistIndex);
                            if (audioItem != null) {
                                String shareContent = buildNowPlayingText(audioItem);
                                // Falls back to a listening_to text built from the app name when
                                // the built text is empty.
                                String text = shareContent.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
                                        : shareContent;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stashed for onPrepareDialog, which starts the lookup
                            // when dialog 3 is shown.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads with autoplay, either through the bound service or, when it is not
                // bound, by an intent to the cache service. AudioCacheServiceReceiver plays the
                // row when the DOWNLOADED broadcast carries the autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent service = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", true);
                                startService(service);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the group above but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent service = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing is sent.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(playlistIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(playlistIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track on this
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current row the player is released first. In both branches the
                // cache value for the row's uri is set to 0, and the rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean canRemove;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setInt(playlist.getItemUri(playlistIndex), 0);
                            }
                            canRemove = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setInt(playlist.getItemUri(playlistIndex), 0);
                            canRemove = true;
                        } else {
                            canRemove = false;
                        }
                        if (canRemove) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent service = new Intent("com.mivorio.dev137436.app216071.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its guard skipped the action.
            handledItem = true;
        } else {
            handledItem = super.onContextItemSelected(item);
        }
        return handledItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio27602_activity_title);
        // Inflates the radio controls into the stub and wires the three buttons to onClick.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID (-1), the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }
        boolean viewingTrackInfo;
        // Restores the track info fields, title text, refresh flags and expandable flag written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still pending counts as viewing track info, just as an open dialog
            // does.
            viewingTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            viewingTrackInfo = false;
        }
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built straight from the resource arrays and shown.
        if (!Radio27602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio27602_track_types,
                    R.array.Radio27602_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved file is accepted if no older than 86400000 ms (24 hours). While track
                // info is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !viewingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio27602/radio_playlist_216071_137436_27602";
                Playlist.PlaylistExpander filledExpander = expander.withTracks(
                        this,
                        R.array.Radio27602_track_files,
                        R.array.Radio27602_track_titles,
                        R.array.Radio27602_track_descriptions,
                        R.array.Radio27602_track_types
                );
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.playbackOrder = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClass = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flag, a restart
            // keeps the saved one, and an expansion under way shows the refresh animation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio27602_track_types,
                        R.array.Radio27602_track_files
                );
            }
            if (Radio27602_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme's default colours until a toolbar swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while a lookup runs. Closing
     * dialog 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                dialog = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the
                // next showDialog(3) builds it fresh and onPrepareDialog starts a new lookup.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon, or removed when
        // shareMenuShown is off.
        if (shareMenuShown) {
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
        // The refresh item is kept only when a refresh is possible, and a deferred animation
        // starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so its callback does not act on a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem;
        switch (item.getItemId()) {
            case R.id.share: {
                // Prefers the service's title, unless it is empty or the no_track text, plus the
                // stream uri. Otherwise it uses the current playlist item, and finally the app
                // name.
                String trackTitle = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isStream()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + playing.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
                        : trackTitle;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handledItem = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledItem = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                reloadPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handledItem = true;
                break;
            // The shuffle items return false, so they also reach the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handledItem = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handledItem = false;
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                    break;
                }
                handledItem = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                    break;
                }
                handledItem = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                    break;
                }
                handledItem = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledItem = true;
                break;
            default:
                handledItem = false;
                break;
        }
        return handledItem || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before every show. For dialog 2 it refreshes the views, and for dialog 3 it starts the
     * lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed last time is not asked again; it goes
                    // straight to the dialog with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResolveListener() {
                            @Override
                            public final void onResolved(ResolvedTrack result) {
                                showTrackInfo(item, result);
                            }

                            // A stream whose status page is unreadable is not asked again.
                            @Override
                            public final void onError(String html, int code) {
                                lastBadHtml = item.uri;
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Both lookup types end here. onLoaded keeps the item's own title and
                    // description and takes album, artist and year from the lookup.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onLoaded(TrackInfo info) {
                            onTrackInfo(item.title, info.album, info.artist, info.year, item.description);
                        }

                        @Override
                        public final void onTrackInfo(final String title, final String album, final String artist,
                                                      final String year, final String description) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Posting moves the dialog switch onto the handler's thread,
                                // whichever thread the lookup reports on.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset files are opened from the playlist folder. For example, folder "music"
                    // and uri "a.mp3" give "music/a.mp3", and an empty folder gives "a.mp3"; other
                    // uris are fetched over HTTP.
                    if (item.isAsset()) {
                        AssetTrackInfoTask metadataLoader = new AssetTrackInfoTask(callback);
                        trackInfoTask = metadataLoader;
                        try {
                            String trackUrl = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + trackUrl : trackUrl;
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ResolvedTrack.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Toast.makeText(Radio27602.this,
                                getString(R.string.error_could_not_get_selected_item),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }
    }

    /**
     * Pushes the track-info fields into dialog 2's views: the title, and each other field with its
     * heading and line, hidden when empty. The helper files call it before showing the dialog.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text rather than a blank line.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            } else {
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
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            } else {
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
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out, which
                        // restores the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // The request code is the sound code. A grant on the first result sets the pending row as
        // type 1, 2 or 4.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, whether granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists an expanded status triggers a new expansion, and a saved status
        // reloads the file with a 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27602_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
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
        // Sets retainingInstance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key pairs with a read in onCreate, and the key names must match exactly.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
        // the stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The audio service is bound with the START action and player type 3. The serviceStarted
        // flag stops a second bind before the connection arrives.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent localIntent = new Intent(
                    "com.mivorio.dev137436.app216071.audio.action.START", null, this, AudioService.class
            );
            localIntent.putExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 3);
            bindService(
                    localIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (!cacheServiceBoundFlag) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if none is held, and onStop unregisters and nulls them,
        // so registration stays paired.
        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev137436.app216071.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceIntentFilter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216071.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app216071.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The seek bar is found again because onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio27602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled before unbinding, since it reads the cache service.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        stopBlinking();
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBoundFlag) {
            unbindService(cacheServiceConnection);
            cacheServiceBoundFlag = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clearing the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, so the controls keep their background while the text colour
        // is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionTaken = intent.getAction();
            if (!"com.mivorio.dev137436.app216071.SetRingtoneService.RINGTONE_SET".equals(actionTaken)) {
                "com.mivorio.dev137436.app216071.SetRingtoneService.ERROR".equals(actionTaken);
            }
        }
    }

    /**
     * Handles loaded, not-loaded, expanded and error replies from the playlist manager. Saved
     * replies are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String actionTaken = intent.getAction();
            if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionTaken)) {
                // The service is handed the new list only if it exists and holds no playlist, or
                // one matching ours; so updateService true also implies a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // A loaded list always gets repeat OFF and keeps the current playback order, then
                // is synced with the service, shown and saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder planMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio27602_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = planMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionTaken)) {
                // No saved file was usable, so the playlist is expanded from the resources.
                reloadPlaylist();
            } else if ("com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionTaken)) {
                // Same adoption as a loaded list, without saving it here, and the refresh
                // animation stops even if no list came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder planMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio27602_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = planMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(actionTaken)
                    && "com.mivorio.dev137436.app216071.Radio27602.PlaylistManager.broadcast.ERROR".equals(actionTaken)) {
                // Only an expanding error stops the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev137436.app216071.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // The file lookups' callback as this screen takes it: the item gives the title and description.
    interface TrackInfoCallback extends LoadCallback {
        void onTrackInfo(String title, String album, String artist, String year, String description);
    }

    /**
     * Every cache broadcast redraws the rows. A DOWNLOADED broadcast with autoplay plays the row
     * whose uri matches, if it is still in the playlist.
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
                int playlistIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI"));
                if (playlist.isValidIndex(playlistIndex)) {
                    playTrackAt(playlistIndex);
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionTaken = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app216071.broadcast.STATE_CHANGED".equals(actionTaken)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app216071.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state extra is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.named(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title unless it already shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updatePlaybackUi so the progress ticks start again.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change refreshes the cache states and the rows.
                    startCacheStatus();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app216071.broadcast.POSITION_CHANGED".equals(actionTaken)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        int newPosition = intent.getIntExtra("com.mivorio.dev137436.app216071.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.mivorio.dev137436.app216071.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionTaken)) {
                    // An empty text shows the no_track string. While the service is stopped and
                    // the title is not no_track, the text is blanked instead.
                    String newText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.NOW_PLAYING_TEXT");
                    if ((newText != null) && (newText.length() != 0)) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    } else {
                        newText = getString(R.string.no_track);
                    }
                    setTrackTitle(newText);
                } else if (!"com.mivorio.dev137436.app216071.broadcast.TRACK_CHANGED".equals(actionTaken)
                        && "com.mivorio.dev137436.app216071.broadcast.ERROR".equals(actionTaken)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread, reading the activity through its field. It brings
     * cache entries into line with the files and the player and returns true if any entry changed;
     * onPostExecute redraws the rows only then.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio27602 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean result;
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                boolean maintainFiles = CachePolicy.isCacheEnabled();
                boolean downloadFiles = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the empty item stands for the
                    // current track, so no row counts as current.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is cleared when caching is off or the file
                                // is gone from disk.
                                if (item.downloaded && !(maintainFiles && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setBoolean(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // With auto-download on, queued entries for downloadable
                                // non-stream tracks are started here.
                                if (downloadFiles && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !currentTrack)) {
                                    activity.audioCacheService.setType(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry mirrors the player as STREAMING, PLAYING
                            // or PAUSED. A stopped player leaves it unchanged.
                            if (playingCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setType(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setType(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setType(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(maintainFiles && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.setBoolean(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass does not redraw, even if it changed entries.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
