/*
 * Handles loaded track details: it drops dialog 3, fills the activity's track fields from the item
 * and the loaded info, and shows dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27608$16 implements LoadCallback
{
    final Radio27608 outer;
    final AudioItem item;
    Radio27608$16(final Radio27608 radio, final AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.trackTitle = item.title;
        // When info is null, the artist, album and year are set to empty strings rather than left
        // with the previous track's values.
        if (info != null)
        {
        	outer.trackArtist = info.artist;
        	outer.trackAlbum = info.album;
        	outer.trackYear = info.year;
        }
        else
        {
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Clearing the pending item marks the request as finished.
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
