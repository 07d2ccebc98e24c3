package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plumbing the station tests share: AudioService and AudioCacheService bound as the system
 * binds them, a station opened by its Intent or from the home, its menus, the service starts
 * Robolectric records, and the main looper.
 */
final class Stations
{
    /**
     * Helpers only; never instantiated.
     */
    private Stations()
    {
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates AudioService and answers any bindService for it with its binder. */
    static AudioService bindAudioService()
    {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Answers a bindService for this component whatever the Intent carries.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                new ServiceBinder<>(service));
        return service;
    }

    /** Creates AudioService and answers only a bindService by this Intent with its binder. */
    static AudioService bindAudioService(Intent bindIntent)
    {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Only a bindService made with an Intent equal to bindIntent gets this binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app(), AudioService.class), new ServiceBinder<>(service));
        return service;
    }

    /** Creates AudioCacheService and answers a bindService by its plain Intent with its own binder. */
    static AudioCacheService bindAudioCacheService()
    {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AudioCacheService.class),
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    /** Opens the station by its own Intent and runs what it posted. */
    static <T extends Activity> T launch(Class<T> station)
    {
        // setup() runs the activity through create, start and resume, and idle() then runs what
        // those steps posted.
        T activity = Robolectric.buildActivity(station, new Intent(app(), station)).setup().get();
        idle();
        return activity;
    }

    /** Opens the home, taps the page with this title and opens the station by the Intent it starts. */
    static <T extends Activity> T launchFromHome(Class<T> station, String title)
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView pages = home.getListView();
        for (int i = 0; i < pages.getAdapter().getCount(); i++)
        {
            if (title.equals(pages.getAdapter().getItem(i)))
            {
                // Every page whose title matches is clicked; the station is built from the next
                // activity the home started.
                pages.performItemClick(pages.getChildAt(i), i, i);
            }
        }
        // Opening the station with the home's Intent lets any extras the home adds reach it.
        T activity = Robolectric.buildActivity(station, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Runs the recorded starts of the playlist manager, and those its answers lead to; drops the others. */
    static void runPlaylistManager(Class<? extends IntentService> manager)
    {
        // Starts recorded while handling are seen by this same loop, so the chain runs to its end.
        // Starts of other services are consumed and lost to later nextStarted calls.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
        {
            if (manager.getName().equals(intent.getComponent().getClassName()))
            {
                runIntentService(manager, intent);
            }
        }
    }

    /** Runs one recorded start of an IntentService as the system would, then what it posted. */
    static <T extends IntentService> void runIntentService(Class<T> service, Intent intent)
    {
        // create() then handleIntent() runs onHandleIntent directly on this thread, without
        // onStartCommand.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    /** The next recorded start of this service with this action (null: any), dropping those before it. */
    static Intent nextStarted(Class<?> service, String action)
    {
        // Consumes every recorded start up to and including the one returned; with no match, all
        // are consumed.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
        {
            if (service.getName().equals(intent.getComponent().getClassName())
                    && (action == null || action.equals(intent.getAction())))
            {
                return intent;
            }
        }
        return null;
    }

    /** The last recorded start of this service (null: none); all recorded starts are dropped. */
    static Intent lastStarted(Class<?> service)
    {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
        {
            if (service.getName().equals(intent.getComponent().getClassName()))
            {
                found = intent;
            }
        }
        return found;
    }

    /** Sends AudioService's state broadcast as the service does, and lets the receivers run. */
    static void sendState(String state)
    {
        // The category is part of the broadcast as the service sends it, and receivers' filters
        // match on it.
        app().sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioService.EXTRA_STATE, state));
        idle();
    }

    static void idle()
    {
        // Runs only the tasks already due on the main looper; work on other threads is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The station's track list. */
    static RecyclerView list(Activity station)
    {
        return (RecyclerView) station.findViewById(R.id.recycler);
    }

    /** The station's track list laid out on a 480x800 screen, so that its rows exist. */
    static RecyclerView laidOutList(Activity station)
    {
        RecyclerView list = list(station);
        // Fixed 480x800 EXACTLY specs give rows without a window; only as many rows as fit in 800
        // px are created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The row shown at this position. */
    static View row(Activity station, int position)
    {
        // Child index equals adapter position only while the list is unscrolled, with row 0 at the
        // top.
        return list(station).getChildAt(position);
    }

    /** The context menu the row at this position builds for a long press. */
    static ContextMenuBuilder contextMenu(Activity station, int position)
    {
        return contextMenu(row(station, position));
    }

    /** The context menu the row builds for a long press. */
    static ContextMenuBuilder contextMenu(View row)
    {
        // The menu is filled as the activity would fill it for a long press, but is never shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    /** The entry with this title (a string resource), or null. */
    static MenuItem find(Menu menu, int title)
    {
        return find(menu, app().getString(title));
    }

    /** The entry with this title, or null. */
    static MenuItem find(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            // contentEquals compares text only, so a styled CharSequence title still matches.
            if (title.contentEquals(menu.getItem(i).getTitle()))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the row and returns the list of the context menu dialog it opens. */
    static ListView longPress(View row)
    {
        // The long press shows the context menu as a dialog, and the latest dialog is taken to be
        // that menu.
        row.performLongClick();
        idle();
        return menuList(ShadowDialog.getLatestDialog());
    }

    /** The list of entries of a context menu shown as a dialog. */
    static ListView menuList(Dialog menu)
    {
        return ((android.app.AlertDialog) menu).getListView();
    }

    /** The titles of the entries in the menu's list. */
    static List<String> entries(ListView menu)
    {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            // String.valueOf never returns null, which keeps indexOf(null) at -1 in tap.
            entries.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        return entries;
    }

    /** Taps the entry with this title (null: none) in the menu's list; false when it has none. */
    static boolean tap(ListView menu, String entry)
    {
        int position = entries(menu).indexOf(entry);
        if (position < 0)
        {
            return false;
        }
        // getChildAt(position) matches the entry only while the menu list is unscrolled.
        menu.performItemClick(menu.getChildAt(position), position, position);
        return true;
    }

    /** Waits for the station's background lookup, if one runs, then runs what it posted. */
    static void finish(Cancellable task) throws Exception
    {
        if (task != null)
        {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    /** Grants the permissions the station asked for and hands it the answer, as the system's dialog does. */
    static void grant(Activity station, ShadowActivity.PermissionsRequest request)
    {
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // One GRANTED result per requested permission, in the same order.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        station.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Taps the shuffle indicator twice and the repeat indicator three times: each tap moves the
     * service's playlist on from its current mode.
     */
    static void assertIndicatorsStepOn(Activity station, AudioService service)
    {
        // Expects SEQUENTIAL and repeat OFF to start with. The taps end in those same modes:
        // repeat steps ONE_TRACK, ALL_TRACKS, OFF.
        View shuffle = station.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        shuffle.performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
        View repeat = station.findViewById(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF})
        {
            repeat.performClick();
            assertEquals(mode, service.getPlaylist().repeatMode);
        }
    }
}
