/*
 * Shows the track dialog without any fetched details: it clears the pending item, keeps only the
 * item's title and description, empties every other track field and resets the scroll position.
 */
package com.mivorio.dev137436.app216071;

final class Radio27608$17 implements Runnable
{
    final Radio27608 outer;
    final AudioItem item;
    Radio27608$17(final Radio27608 radio, final AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.pendingTrackItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
