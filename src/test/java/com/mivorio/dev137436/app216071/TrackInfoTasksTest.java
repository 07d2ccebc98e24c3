/*
 * Runs the three track-info tasks against a loopback HttpServer and records every callback into
 * one list, in arrival order. RemoteTrackInfoTask gets a ";stream.mp3" URL, but the only path
 * served is /7.html, whose body is whatever statusPage holds at request time, so the tests rely on
 * the task reading that page. The file tasks read tags through ShadowMediaMetadataRetriever, keyed
 * by DataSource. Each result is delivered on the main looper, so every check waits for the
 * background part and then idles the looper.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    private HttpServer server;
    /**
     * Written on the test thread but read on the server's handler thread, hence volatile.
     */
    private volatile String statusPage;
    private String streamUrl;
    /**
     * Holds ResolvedTrack and TrackInfo results as objects and stream errors as "code:page"
     * strings, so a test can check both the order and the kind of callbacks.
     */
    private final List<Object> calls = new ArrayList<>();

    private final RemoteTrackInfoTask.ResolveListener streamListener = new RemoteTrackInfoTask.ResolveListener()
    {
        public void onResolved(ResolvedTrack track)
        {
            calls.add(track);
        }

        public void onError(String html, int errorCode)
        {
            // An error code of -1 for this page is recorded as "-1:" followed by the whole page.
            calls.add(errorCode + ":" + html);
        }
    };

    private final LoadCallback fileListener = new LoadCallback()
    {
        public void onLoaded(TrackInfo info)
        {
            calls.add(info);
        }
    };

    @Before
    public void startServer() throws Exception
    {
        // Binding to loopback with port 0 keeps the server local on a free port; streamUrl is
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the status page exists: any other path is a 404.
        server.createContext("/7.html", exchange -> {
            // The page is encoded on each request, so every resolve call sees the page it set just
            // before.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /** Waits for the executed task's background part, then runs its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get() blocks until the background part is done; the result is then posted to the main
        // looper, and idling that looper delivers it to the listener.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the page and clears earlier calls, then returns the last call, so any error callbacks
     * come first and the final call must be a ResolvedTrack.
     */
    private ResolvedTrack resolve(String page) throws Exception
    {
        statusPage = page;
        calls.clear();
        finish(new RemoteTrackInfoTask(streamListener).execute(streamUrl));
        return (ResolvedTrack) calls.get(calls.size() - 1);
    }

    @Test
    public void statusLineGivesListenersBitrateAndSongTitleAndZeroStatusReadsOffline() throws Exception
    {
        // Traced fields: 12 current listeners, 1 online, 30 peak, 100 max, 9 unique, 128 bitrate,
        // and everything after the sixth comma as the description, including its own comma.
        ResolvedTrack track = resolve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        assertEquals(1, calls.size());
        assertEquals(12, track.currentListeners);
        assertTrue(track.online != 0);
        assertEquals(30, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Song, live", track.getDescription());

        // An online field of 0 reads as offline, and an empty seventh field gives an empty
        // description.
        track = resolve("<body>0,0,4,100,0,0,</body>");
        assertEquals(0, track.online);
        assertEquals("", track.getDescription());
    }

    @Test
    public void pageThatIsNotAStatusLineGivesTheErrorWithThePageThenTheEmptyResult() throws Exception
    {
        String page = "<html><body>Server full</body></html>";
        // assertSame shows the empty result is one shared instance; a page with no comma line is
        // first reported as error -1 with the whole page.
        assertSame(ResolvedTrack.empty(), resolve(page));
        assertEquals("-1:" + page, calls.get(0));

        // The line has the right shape, but its first field is not a number, which gives error -3
        // instead.
        page = "<body>x,1,2,3,4,5,Song</body>";
        assertSame(ResolvedTrack.empty(), resolve(page));
        assertEquals("-3:" + page, calls.get(0));
    }

    @Test
    public void assetAndRemoteFilesGiveTheirMetadata() throws Exception
    {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // Not closed: closing a descriptor under Robolectric needs java.io opened to reflection.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The source is keyed by the same descriptor, offset 0 and length 10 as the asset, so the
        // shadow's lookup finds these tags.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        // The artist tag is missing: the album artist stands in.
        addMetadata(assetSource, "Asset Song", null, "Asset Band", "Asset Album", "1999");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        DataSource remoteSource = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        addMetadata(remoteSource, "Remote Song", "Remote Band", null, "Remote Album", "2005");

        // The tasks run and finish one after the other, so calls[0] is the asset's info and
        // calls[1] the remote file's.
        finish(new AssetTrackInfoTask(fileListener).execute(asset));
        finish(new HttpTrackInfoTask(fileListener).execute(url));

        assertFileInfo("Asset Song", "Asset Band", "Asset Album", "1999", (TrackInfo) calls.get(0));
        assertFileInfo("Remote Song", "Remote Band", "Remote Album", "2005", (TrackInfo) calls.get(1));
    }

    /**
     * A null artist or album artist adds no entry, so the retriever has no value for that key.
     */
    private static void addMetadata(DataSource source, String title, String artist, String albumArtist,
            String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if (artist != null)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        if (albumArtist != null)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, albumArtist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertFileInfo(String title, String artist, String album, String year, TrackInfo info)
    {
        assertEquals(title, info.title);
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    @Test
    public void cancelledTasksDoNotCallBack() throws Exception
    {
        // A valid page makes sure the stream task would report a result if it were not cancelled.
        statusPage = "<body>1,1,1,1,1,1,Song</body>";
        RemoteTrackInfoTask stream = new RemoteTrackInfoTask(streamListener);
        HttpTrackInfoTask file = new HttpTrackInfoTask(fileListener);
        stream.execute(streamUrl);
        file.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3");
        // Both background parts are complete before cancel, so the test checks only that delivery
        // is suppressed: a cancelled AsyncTask calls onCancelled instead of onPostExecute.
        stream.get();
        file.get();

        stream.cancel(true);
        file.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), calls);
    }
}
