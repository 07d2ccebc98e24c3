/*
 * Checks Playlist on its own: how advance and previous move the current index under each repeat
 * mode and under shuffle. It also checks how PlaylistExpander replaces a remote playlist entry
 * with the entries it fetches. A last case runs Radio27594's manager against an unreachable
 * playlist and expects the expansion to end in an error broadcast.
 */
package com.mivorio.dev137436.app216071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist rules the stations and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count asset items named track0.ogg, track1.ogg and so on, titled "Track 0", "Track 1"
     * and so on, with empty descriptions.
     */
    private static Playlist tracks(int count)
    {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++)
        {
            items.add(new AudioItem("track" + i + ".ogg", "Track " + i, "", AudioItem.SourceType.ASSET));
        }
        return new Playlist("id", "title", items);
    }

    @Test
    public void advanceStopsRepeatsOrWrapsByRepeatMode()
    {
        Playlist playlist = tracks(3);
        // Index 2 is the last of three tracks; with the repeat mode as built, a manual advance
        // reports false and leaves the index there.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only on completion: a completed track stays at index 1, while a manual
        // advance still moves on to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd()
    {
        Playlist playlist = tracks(6);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Each true advance must yield a new index; the loop ends when advance returns false, and
        // six distinct indices must have come up by then, so no track is skipped or repeated.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            assertTrue("played twice: " + playlist.getCurrentIndex(), played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void previousAtTheStartStaysUnlessAllTracksRepeat()
    {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(0);
        // At index 0 previous reports false and stays put; with ALL_TRACKS it wraps to the last
        // index, 2.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void expandingPutsTheRemotePlaylistsEntriesInItsPlace() throws Exception
    {
        LoopbackServer server = new LoopbackServer();
        try
        {
            // The served m3u file is expanded because its type entry says "playlist", and the
            // asset entry follows it.
            String list = server.url("/playlist.m3u");
            Playlist playlist = new Playlist.PlaylistExpander("id", "title")
                    .expand(new String[] {list, "intro.wav"}, new String[] {"More", "Intro"},
                            new String[] {"From the list", "Bundled"}, new String[] {"playlist", "asset"})
                    .build();

            // Three items: the list's two entries take the place of its single entry, and the
            // asset keeps its place after them.
            assertEquals(3, playlist.size());
            AudioItem titled = playlist.getItem(0);
            assertEquals("Morning show", titled.title);
            assertEquals("http://localhost:8000/morning", titled.uri);
            // Entries taken from the list keep the description of the entry they replaced.
            assertEquals("From the list", titled.description);
            assertTrue(titled.type.isLiveStream());
            AudioItem untitled = playlist.getItem(1);
            assertEquals(server.url("/late.mp3"), untitled.uri);
            // An entry without a title in the list takes its URI as its title.
            assertEquals(untitled.uri, untitled.title);
            assertTrue(untitled.isDownloadable());
            assertTrue(playlist.getItem(2).isAsset());
        }
        finally
        {
            server.close();
        }
    }

    @Test
    public void anUnreachablePlaylistEndsTheExpansionInError() throws Exception
    {
        int closedPort;
        // Opening a socket on port 0 makes the system pick a free port; closing it right away
        // leaves a port with nothing listening, so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        LoopbackServer server = new LoopbackServer();
        // Routing the fetch to that port makes the remote playlist unreachable.
        server.route(closedPort);
        try
        {
            // The cached slot gets a playlist built from the app context with no tracks added,
            // before EXPAND reads it.
            Radio27594_PlaylistManager.setCachedPlaylist(new Playlist.PlaylistExpander(app).build());
            String extra = "com.mivorio.dev137436.app216071.PlaylistManager.extra.";
            // The request carries only the four array ids, with no file name or save flag.
            Intent expand = new Intent("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.action.EXPAND", null, app,
                    Radio27594_PlaylistManager.class)
                    .putExtra(extra + "FILES_RES_ID", R.array.Radio27594_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Radio27594_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio27594_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio27594_track_types);
            Robolectric.buildIntentService(Radio27594_PlaylistManager.class, expand).create().handleIntent();

            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent last = sent.get(sent.size() - 1);
            assertEquals("com.mivorio.dev137436.app216071.Radio27594.PlaylistManager.broadcast.ERROR", last.getAction());
            assertEquals("ERROR_EXPANDING", last.getStringExtra(extra + "STATUS"));
        }
        finally
        {
            server.close();
        }
    }
}
