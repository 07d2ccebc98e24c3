package com.mivorio.dev137436.app216071;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's playlist: its tracks, the current track, and the order and repeat mode in which it
 * plays. Shared through static fields between a station, its playlist manager and AudioService.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaybackOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    public String id;
    public String title;
    /** The assets sub-folder that asset tracks are opened from ("" for none). */
    public String folder = "";
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    final List<AudioItem> items;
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
            if (items.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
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
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
        {
            return true;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size())
        {
            if (repeatMode == RepeatMode.OFF)
            {
                return false;
            }
            if (playbackOrder == PlaybackOrder.SHUFFLE)
            {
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
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
        {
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
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        if (playbackOrder == PlaybackOrder.SEQUENTIAL)
        {
            return order;
        }
        if (shuffled == null || shuffled.size() != items.size())
        {
            Collections.shuffle(order, random);
            shuffled = order;
        }
        return shuffled;
    }
}
