package com.mivorio.dev137436.app216071;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What a playlist says about itself besides its tracks. A playlist manager copies some of these
 * from a station's playlist into the expander, and the expanded playlist keeps them.
 */
abstract class PlaylistDetails
{
    public String id;
    public String title;
    /** The assets sub-folder that asset tracks are opened from ("" for none). */
    public String folder = "";
    public Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
    /** The class name of the station activity the playlist belongs to. */
    public String ownerClass;
    public int startIndex = -1;
    public boolean autoPlay;
    public int flags;
    public String mode;
    public String description;
    public String subtitle;
    public String info;
    public String annotation;
    public String author;
    public String artist;
    public String album;
    public String genre;
    public String category;
    public String imageUrl;
    public String link;
    public String sourceName;
    public String sourceType;
    public String targetDirectory;
    public String encoding;
    public String format;
    public String separator;

    /** The public fields above, in declaration order. */
    static Field[] detailFields()
    {
        // Only fields declared in this class are returned, so a subclass's own fields are never
        // copied.
        return PlaylistDetails.class.getDeclaredFields();
    }

    /** Copies all the details of other into this. */
    void copyDetails(PlaylistDetails other)
    {
        try
        {
            for (Field field : detailFields())
            {
                // Static fields are shared rather than per-playlist, and synthetic fields are not
                // details.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
                {
                    // This is a shallow copy: strings and enum values are shared with other.
                    field.set(this, field.get(other));
                }
            }
        }
        catch (IllegalAccessException e)
        {
            // The caller is this class and the fields are public, so access is not expected to
            // fail; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
