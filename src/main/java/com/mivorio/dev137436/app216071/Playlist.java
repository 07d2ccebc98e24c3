package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's playlist: its tracks, the current track, and the order and repeat mode in which it
 * plays. Shared through static fields between a station, its playlist manager and AudioService.
 */
public class Playlist extends PlaylistDetails
{
    /**
     * OFF stops after the last track. ONE_TRACK replays a completed track, yet a manual advance
     * past the last track still wraps to the first. previous() wraps only with ALL_TRACKS.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE keeps one shuffled order until a repeat pass ends or the number of items changes.
     */
    public enum PlaybackOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason
    {
        /**
         * Only COMPLETED honours ONE_TRACK; MANUAL always moves on.
         */
        MANUAL, COMPLETED
    }

    /** How a station's playlist is made from its arrays. */
    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * A copy of the constructor's list, so later changes to that list don't reach the playlist.
     */
    final List<AudioItem> items;
    /** What the service was doing with this playlist, as a station last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Always either -1, meaning no current track, or a valid index; setCurrentIndex() keeps it so.
     */
    private int currentIndex = -1;
    /** The shuffled play order: positions into items. */
    private List<Integer> shuffled;
    private final Random random = new Random();

    public Playlist(String id, String title, List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An out-of-range index clears the current track instead of throwing. Example: with 3
        // items, both 3 and -5 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The index of the same track, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // isSameTrack() decides sameness, so when a track appears twice the first one wins.
            if (items.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
    }

    /** The index of the track at uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Every item's uri must be non-null. A null uri argument matches nothing.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at index (the key its cache entry has), or null. */
    public String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check keeps index -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** Makes sure the class is initialised before playlists are compared. */
    public static void prepare()
    {
    }

    /** The same playlist object. */
    public boolean isSameAs(Object other)
    {
        // Compares identity, not content; matches() compares the tracks.
        return this == other;
    }

    /** The same content: the same id and the same tracks in the same order. */
    public boolean matches(Playlist other)
    {
        // TextUtils.equals() treats two null ids as equal.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameTrack(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in the playback order. A track that ended is played again when one
     * track repeats; past the last track the playlist starts over when all tracks repeat. Returns
     * false, staying where it is, when there is no next track.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // currentIndex >= 0 is required so that a playlist with no current track starts playing
        // instead of repeating nothing.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
        {
            return true;
        }
        List<Integer> order = order();
        // indexOf(-1) is -1, so with no current track the position is 0 and play starts at the
        // first track of the order.
        int position = order.indexOf(currentIndex) + 1;
        // Example: 3 tracks in order [0, 1, 2] with current 2 give position 3, past the end. OFF
        // then stops, and the other modes wrap to 0.
        if (position >= order.size())
        {
            if (repeatMode == RepeatMode.OFF)
            {
                return false;
            }
            if (playbackOrder == PlaybackOrder.SHUFFLE)
            {
                // Each repeat pass gets a new shuffle, which may start with the track that just
                // ended.
                shuffled = null;
                order = order();
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the playback order; before the first track it
     * wraps to the last when all tracks repeat. Returns false, staying where it is, otherwise.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        List<Integer> order = order();
        // With no current track the position is -2, so under ALL_TRACKS previous() goes to the
        // last track, and otherwise it fails.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
        {
            // ONE_TRACK does not wrap here, unlike in advance().
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> order()
    {
        // A fresh list on each call; in SEQUENTIAL it is simply 0 to size - 1.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        if (playbackOrder == PlaybackOrder.SEQUENTIAL)
        {
            return order;
        }
        // The shuffle is reused across calls so one pass keeps its order. It is rebuilt when
        // missing or when the number of items no longer matches.
        if (shuffled == null || shuffled.size() != items.size())
        {
            Collections.shuffle(order, random);
            // The stored list itself is returned, so callers must not modify it.
            shuffled = order;
        }
        return shuffled;
    }

    /**
     * Whether a station's tracks need expanding: true when any of them is a remote playlist file
     * (track type "playlist") with a location.
     */
    public static boolean isExpandable(Context context, int trackTypesArray, int trackFilesArray)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArray);
        String[] files = resources.getStringArray(trackFilesArray);
        // The arrays are paired by position; any extra entries in the longer array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            // A playlist entry with a blank location does not count.
            if (AudioItem.SourceType.fromWord(types[i]) == AudioItem.SourceType.PLAYLIST && files[i].trim().length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a playlist from a station's four parallel arrays (track files, titles, descriptions and
     * type words). A station builds its playlist with it directly; a playlist manager expands the
     * arrays first, which fetches each remote playlist file over HTTP and puts its entries in its
     * place. An expansion runs on the caller's thread and can be cancelled from another one.
     */
    public static class PlaylistExpander extends PlaylistDetails
    {
        /**
         * Applies to both connecting and reading each remote playlist file.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Empty until withTracks() or expand() sets them, so build() before either gives an empty
         * playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /** The tracks after expansion, or null when the arrays were not expanded. */
        private List<AudioItem> expanded;
        /**
         * These flags are volatile because cancel() and the state queries run on other threads
         * than expand().
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;
        private volatile boolean cancelled;

        /** A station's expander; its tracks come from withTracks. */
        public PlaylistExpander(Context context)
        {
        }

        /** A playlist manager's expander for the playlist with this id and title. */
        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Takes the tracks from the station's four string-array resources. */
        public PlaylistExpander withTracks(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray)
        {
            Resources resources = context.getResources();
            return setArrays(resources.getStringArray(filesArray), resources.getStringArray(titlesArray),
                    resources.getStringArray(descriptionsArray), resources.getStringArray(typesArray));
        }

        /**
         * Takes these tracks and expands them: each remote playlist file is fetched and replaced by
         * its entries, the others stay as they are. A playlist that can't be fetched or read makes
         * the expansion fail, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            setArrays(files, titles, descriptions, types);
            // Not a guard: a second expand() call runs again and replaces the result.
            running = true;
            try
            {
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                // Cancel is checked before each entry. Tracks gathered so far are still stored,
                // but build() then returns null.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem item = item(i);
                    if (item.type == AudioItem.SourceType.PLAYLIST)
                    {
                        // The entries are added in place of the playlist file. fetch() makes only
                        // STREAM or FILE items, so no playlist is fetched twice.
                        tracks.addAll(fetch(item));
                    }
                    else
                    {
                        tracks.add(item);
                    }
                }
                // Set only when no fetch threw, so a failure leaves any earlier result in place.
                expanded = tracks;
            }
            catch (IOException e)
            {
                // Only an IOException marks the expansion failed. Other exceptions, such as the
                // cast in fetch(), reach the caller after the finally has marked it done.
                failed = true;
            }
            finally
            {
                running = false;
                // Stays true afterwards, so isPending() is false after any run, even a failed one.
                done = true;
            }
            return this;
        }

        /**
         * The playlist: the expanded tracks, or the tracks as given when nothing was expanded;
         * null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            // Cancelling even after a finished expansion makes build() return null.
            if (failed || cancelled)
            {
                return null;
            }
            List<AudioItem> tracks = expanded;
            // Null when expand() never ran: the tracks are used as given, with playlist entries
            // left unexpanded.
            if (tracks == null)
            {
                tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++)
                {
                    tracks.add(item(i));
                }
            }
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.copyDetails(this);
            return playlist;
        }

        /** Stops a running expansion at its next entry or line; build() then gives null. */
        public void cancel()
        {
            // Only sets a flag. A connect or read already blocked still waits up to TIMEOUT_MILLIS
            // before the loop sees it.
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending()
        {
            // Cancelled counts too, so a cancelled expander that never ran is not pending.
            return !running && !done && !cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        private PlaylistExpander setArrays(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The arrays are kept as given, not copied.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        private AudioItem item(int i)
        {
            // Only the location is trimmed; titles and descriptions stay as given. All four arrays
            // need an entry at i, or this throws ArrayIndexOutOfBoundsException.
            return new AudioItem(files[i].trim(), titles[i], descriptions[i], AudioItem.SourceType.fromWord(types[i]));
        }

        /**
         * The entries of a remote .m3u playlist: every line that is not a comment is a location
         * (relative ones against the playlist's), titled by the #EXTINF line before it or else by
         * its location. An entry of unknown length (-1, or no #EXTINF) is a live stream, one of
         * known length a file.
         */
        private List<AudioItem> fetch(AudioItem playlistFile) throws IOException
        {
            URL url = new URL(playlistFile.uri);
            // The cast throws ClassCastException for a non-HTTP location, and expand() does not
            // catch it.
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            List<AudioItem> entries = new ArrayList<AudioItem>();
            try
            {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 fails the whole expansion, not just this entry.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                // Read as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                String title = null;
                // An entry with no #EXTINF line before it counts as live.
                boolean live = true;
                String line;
                // Cancel is checked on every line, and the entries read so far are returned.
                while ((line = reader.readLine()) != null && !cancelled)
                {
                    // A byte-order mark is removed anywhere in the line, not only at its start.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". Example: "#EXTINF:-1,Radio" gives length
                        // "-1" and title "Radio"; "#EXTINF:215,Song" gives length "215".
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        // Only a leading minus means live; 0 or an unreadable length counts as a
                        // known length.
                        live = length.trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        String location = new URL(url, line).toString();
                        entries.add(new AudioItem(location, title == null || title.length() == 0 ? location : title,
                                playlistFile.description, live ? AudioItem.SourceType.STREAM : AudioItem.SourceType.FILE));
                        // Reset after every entry, so an #EXTINF line applies only to the next
                        // location.
                        title = null;
                        live = true;
                    }
                }
            }
            finally
            {
                // Runs even when the status check throws.
                http.disconnect();
            }
            return entries;
        }
    }

    /**
     * A playlist saved as JSON in a file of the app's storage, with the time it was saved. Its
     * state may be set to CANCELLED from another thread while it loads or saves.
     */
    public static class PlaylistFile
    {
        public enum FileState
        {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED state set on another thread is seen by the read loop.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** For loading. */
        public PlaylistFile()
        {
        }

        /** For saving this playlist. */
        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the playlist; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException
        {
            // A file cancelled before it starts does nothing and throws nothing.
            if (!start(FileState.LOADING))
            {
                return;
            }
            try
            {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked after each 8 KB block.
                    for (int n; (n = in.read(buffer)) > 0 && state != FileState.CANCELLED; )
                    {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                // A cancelled load leaves the state CANCELLED and the playlist and timestamp as
                // they were.
                if (state == FileState.CANCELLED)
                {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Both values are parsed before the playlist is assigned, so a bad file leaves the
                // playlist unchanged.
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // finish() does not overwrite a CANCELLED state set in the meantime.
                finish();
            }
            catch (JSONException e)
            {
                state = FileState.FAILED;
                // JSON errors become an IOException, so callers handle a single exception type.
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            catch (IOException e)
            {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String fileName) throws IOException
        {
            if (!start(FileState.SAVING))
            {
                return;
            }
            try
            {
                JSONObject json = new JSONObject();
                // Set before writing, so the timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                finish();
            }
            catch (JSONException e)
            {
                state = FileState.FAILED;
                throw new IOException("Playlist can't be written: " + fileName, e);
            }
            catch (IOException e)
            {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** The loaded playlist, or null when none was loaded. */
        public Playlist getPlaylist(Context context)
        {
            // Null while running, after a failure or cancel, and for a file being saved until its
            // save is done.
            return state == FileState.DONE ? playlist : null;
        }

        public boolean hasFailed()
        {
            return state == FileState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == FileState.PENDING;
        }

        public boolean isRunning()
        {
            return state == FileState.LOADING || state == FileState.SAVING;
        }

        /**
         * start() and finish() never overwrite CANCELLED, so a cancel made before either of them
         * sticks.
         */
        private synchronized boolean start(FileState running)
        {
            if (state == FileState.CANCELLED)
            {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void finish()
        {
            if (state != FileState.CANCELLED)
            {
                state = FileState.DONE;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            try
            {
                // Each field is written under its Java name, so renaming a field leaves its value
                // in older files unread.
                for (Field field : detailFields())
                {
                    Object value = field.get(playlist);
                    // Null values are left out, and enums are stored by name.
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && value != null)
                    {
                        json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                // Stored by constant name, so the SourceType constants must keep their names for
                // saved files to load.
                entry.put("type", item.type.name());
                // putOpt() skips null, and the matching optString(..., null) on load gives null
                // back.
                entry.putOpt("artist", item.artist);
                entry.putOpt("album", item.album);
                entry.putOpt("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            // Saved so that a reloaded playlist resumes on the same track.
            json.put("currentIndex", playlist.getCurrentIndex());
            return json;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);
                // uri and type are required and throw JSONException when absent; a missing title
                // or description becomes an empty string.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"),
                        AudioItem.SourceType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(null, null, items);
            try
            {
                for (Field field : detailFields())
                {
                    Class<?> type = field.getType();
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !json.has(field.getName()))
                    {
                        continue;
                    }
                    if (type.isEnum())
                    {
                        // An unknown constant name throws IllegalArgumentException, which becomes
                        // a JSONException below.
                        field.set(playlist, Enum.valueOf((Class<Enum>) type, json.getString(field.getName())));
                    }
                    else
                    {
                        // Values are set as org.json returns them, so a value that doesn't fit the
                        // field, such as a number for a String field, throws
                        // IllegalArgumentException.
                        field.set(playlist, json.get(field.getName()));
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new JSONException("Bad playlist field: " + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
            // An index beyond the loaded items becomes -1 through setCurrentIndex().
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
