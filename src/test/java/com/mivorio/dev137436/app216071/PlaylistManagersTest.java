/*
 * Runs the same playlist-manager checks against every station's manager, loaded by reflection from
 * the station name. Each manager is driven by the Intents a station sends: EXPAND, SAVE, LOAD and
 * CANCEL. Requests are handled synchronously through Robolectric, or on a worker thread when a
 * CANCEL must land mid-expansion. Results are read back from the recorded broadcasts, the
 * manager's static playlist slot and its static status reader. Every station is fed Radio27594's
 * track arrays, so the expected sizes and titles are the same for all of them.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each station's playlist manager, started by Intent as its station starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * Extra keys share one prefix for all stations, while actions and broadcasts carry the station
     * name.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app216071.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations()
    {
        List<Object[]> stations = new ArrayList<Object[]>();
        // Seventeen station ids; each becomes one run of every test, named by its "Radio" class
        // name.
        for (String id : Arrays.asList("27594", "27595", "27596", "27597", "27598", "27599", "27600", "27601", "27602",
                "27603", "27604", "27605", "27606", "27607", "27608", "68155", "117325"))
        {
            stations.add(new Object[] {"Radio" + id});
        }
        return stations;
    }

    private final String station;
    private final String fileName;
    private final Application app = RuntimeEnvironment.getApplication();
    private Class<? extends IntentService> manager;
    private LoopbackServer server;

    public PlaylistManagersTest(String station)
    {
        this.station = station;
        this.fileName = station + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        // The manager class is found by name, so a station without a matching manager fails setUp
        // with ClassNotFoundException.
        manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + station + "_PlaylistManager");
        server = new LoopbackServer();
        server.route(0);
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    @Test
    public void expandBroadcastsTheExpandedPlaylistAndSavesIt() throws Exception
    {
        // The slot holds the unexpanded station playlist, which EXPAND reads.
        setSlot(stationPlaylist());

        run(expandRequest());

        // With SAVE_AFTER_EXPANDING set, the expansion broadcast comes first and the save
        // broadcast second; broadcasts pile up across runs in a test, so the full list is compared
        // only here.
        assertEquals(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED")), broadcastActions());
        Playlist expanded = getSlot();
        // The station playlist's four items become five because its last entry, the remote list,
        // is replaced by that list's two entries: 4 - 1 + 2 = 5, with "Morning show" at index 3.
        assertEquals(5, expanded.size());
        assertEquals("Morning show", expanded.getItem(3).title);
        assertEquals(station + "/radio_playlist", expanded.id);

        // Clearing the slot means the five items that follow can only come from the file the
        // expansion saved.
        setSlot(null);
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", fileName);
        run(load);
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        assertEquals("http://localhost:8000/late.mp3", getSlot().getItem(4).uri);
    }

    @Test
    public void loadTellsMissingStaleAndUnnamedFilesApart() throws Exception
    {
        setSlot(stationPlaylist());
        run(request("SAVE").putExtra(EXTRA + "FILENAME", fileName));
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        // Sleeping 20 ms makes the saved file older than the 10 ms limit used below.
        Thread.sleep(20);

        run(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        // A name with no file reports NOT_FOUND as a not-loaded result rather than an error.
        assertNotLoaded("NOT_FOUND");

        run(request("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertNotLoaded("STALE");

        // a maximum age of zero turns the age check off
        setSlot(null);
        run(request("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        // Four items, because the file holds the playlist as saved before any expansion.
        assertEquals(4, getSlot().size());

        // An empty file name is treated as a failure, not as a missing file: ERROR with
        // ERROR_LOADING instead of PLAYLIST_NOT_LOADED.
        run(request("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception
    {
        setSlot(stationPlaylist());
        // The latch opens when the server sees the playlist request, letting the test wait until
        // the expansion is inside its fetch.
        server.requested = new CountDownLatch(1);
        final IntentService service = Robolectric.buildIntentService(manager, expandRequest()).create().get();
        // onHandleIntent is protected, so it is called by reflection on a separate thread; that
        // keeps the test thread free to deliver CANCEL through onStartCommand while the expansion
        // runs.
        final Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        final Intent expand = expandRequest();
        Thread worker = new Thread(() -> {
            try
            {
                onHandleIntent.invoke(service, expand);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        assertTrue("the expansion fetches the playlist", server.requested.await(10, TimeUnit.SECONDS));

        // CANCEL arrives after the fetch has started and before release is counted down, so it
        // lands in the middle of the expansion.
        service.onStartCommand(request("CANCEL"), 0, 2);
        server.release.countDown();
        // The join is bounded so an expansion that keeps running fails the isAlive check instead
        // of hanging the run.
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertFalse(broadcastActions().contains(broadcast("PLAYLIST_EXPANDED")));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // Although the request asks to save after expanding, a cancelled expansion must leave no
        // file behind.
        assertFalse(app.getFileStreamPath(fileName).exists());
    }

    @Test
    public void cancelBeforeExpandGivesOneErrorAndCancelledExpanding() throws Exception
    {
        setSlot(stationPlaylist());
        IntentService service = Robolectric.buildIntentService(manager, expandRequest()).create().get();
        // The cancel comes first, before any expansion runs.
        service.onStartCommand(request("CANCEL"), 0, 1);
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);

        onHandleIntent.invoke(service, expandRequest());

        // Exactly one broadcast: the expansion is refused outright, with nothing expanded or
        // saved.
        assertEquals(Arrays.asList(broadcast("ERROR")), broadcastActions());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // The same status is also stored where the station reads it back.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
    }

    /** What a station hands over before EXPAND: its playlist built from its arrays. */
    private Playlist stationPlaylist()
    {
        // Whatever the station, the arrays are Radio27594's; only the id carries the station's
        // name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = station + "/radio_playlist";
        return expander.withTracks(app, R.array.Radio27594_track_files, R.array.Radio27594_track_titles,
                R.array.Radio27594_track_descriptions, R.array.Radio27594_track_types).build();
    }

    private Intent expandRequest()
    {
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio27594_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio27594_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio27594_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio27594_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent request(String action)
    {
        // Action plus explicit component, so the Intent reaches this station's manager and the
        // manager can tell the request apart by its action.
        return new Intent("com.mivorio.dev137436.app216071." + station + ".PlaylistManager.action." + action, null, app, manager);
    }

    private void run(Intent intent)
    {
        // handleIntent runs onHandleIntent on the test thread, so all broadcasts are recorded when
        // it returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private String broadcast(String name)
    {
        return "com.mivorio.dev137436.app216071." + station + ".PlaylistManager.broadcast." + name;
    }

    private List<String> broadcastActions()
    {
        List<String> actions = new ArrayList<String>();
        // Every broadcast the application has sent during the test, in the order sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent lastBroadcast()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, so callers use it only after a run.
        return sent.get(sent.size() - 1);
    }

    private void assertNotLoaded(String status)
    {
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals(status, lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    /** The manager's static slot, under whatever names its station calls it. */
    private Method slotMethod(boolean setter)
    {
        // Matched by signature, not name: the first static void method taking one Playlist is the
        // setter, and the first static one returning Playlist with no parameters is the getter.
        for (Method method : manager.getDeclaredMethods())
        {
            boolean isSetter = method.getReturnType() == void.class && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class});
            boolean isGetter = method.getReturnType() == Playlist.class && method.getParameterTypes().length == 0;
            if (Modifier.isStatic(method.getModifiers()) && (setter ? isSetter : isGetter))
            {
                // setAccessible lets the test call the method even when it is private.
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(manager + " has no static playlist " + (setter ? "setter" : "getter"));
    }

    /** The status the manager stored, read through its own static reader as its station reads it. */
    private PlaylistStatus storedStatus() throws Exception
    {
        for (Method method : manager.getDeclaredMethods())
        {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class}))
            {
                method.setAccessible(true);
                // The Application is passed as the ContextWrapper the reader takes; the receiver
                // is null because the method is static.
                return (PlaylistStatus) method.invoke(null, app);
            }
        }
        throw new AssertionError(manager + " has no static status reader");
    }

    private void setSlot(Playlist playlist) throws Exception
    {
        // Static method, so the receiver is null.
        slotMethod(true).invoke(null, playlist);
    }

    private Playlist getSlot() throws Exception
    {
        return (Playlist) slotMethod(false).invoke(null);
    }
}
