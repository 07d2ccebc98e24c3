package com.mivorio.dev137436.app216071;

/**
 * Shows the track info dialog with only the item's own title and description, leaving the
 * looked-up fields blank.
 */
final class TrackInfoRunnable implements Runnable
{
    final Radio27608 radio;
    final AudioItem item;
    
    TrackInfoRunnable(Radio27608 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // 3: progress dialog
        radio.removeDialog(3);
        radio.hideRefreshAction();
        // The lookup is over, so a saved state does not start it again.
        radio.pendingTrackItem = null;

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // 2: track info dialog
        radio.showDialog(2);
    }
}
