package com.mivorio.dev137436.app216071;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a station's playlist: what it is called, where it comes from and what kind of
 * source it is. Handed between the screens and the services in Intents and Bundles.
 */
public class AudioItem implements Parcelable
{
    /** The kind of source; the lower-case names are the track type words of the RadioNNN_track_types arrays. */
    public enum SourceType
    {
        /** A file bundled under assets/ (in the playlist's folder). */
        ASSET,
        /** A live stream. */
        STREAM,
        /** A remote file that can be downloaded for offline play. */
        FILE,
        /** A remote playlist file whose entries become tracks when the playlist is expanded. */
        PLAYLIST;

        /**
         * Only STREAM counts as live. AudioService makes its player seekable for every other type.
         */
        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** The type for a track type word; an unknown word is an error in the station's arrays. */
        public static SourceType fromWord(String word)
        {
            // Locale.US keeps the upper-casing the same on every device; under a Turkish locale
            // "file" would become "FİLE". A null word throws NullPointerException and an unknown
            // word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Empty strings with type ASSET. Callers tell it apart by identity, not by its fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public SourceType type;

    public AudioItem(String uri, String title, String description, SourceType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track" item, compared by identity. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == SourceType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == SourceType.FILE;
    }

    /** Played from the network (a live stream or a remote file), so its uri is worth sharing. */
    public boolean isStream()
    {
        // True for PLAYLIST and FILE as well as STREAM.
        return type != SourceType.ASSET;
    }

    /** The same track: the same source at the same uri. */
    public boolean isSameTrack(AudioItem other)
    {
        // Title, description and tags are ignored. A null uri on this item throws.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The read order in createFromParcel must match this write order. The type is sent by
        // name, so reordering the enum is harmless but renaming a constant breaks reading.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the first three reads land in uri, title
            // and description in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
