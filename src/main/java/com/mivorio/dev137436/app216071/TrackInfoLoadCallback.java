/*
 * Takes the loaded TrackInfo for an item, fills the Radio27608 track fields and opens the track
 * info dialog. A null result leaves artist, album and year empty, while title and description
 * still come from the item.
 */
package com.mivorio.dev137436.app216071;

final class TrackInfoLoadCallback implements LoadCallback
{
    final Radio27608 radio;
    final AudioItem item;
    
    TrackInfoLoadCallback(Radio27608 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        // 3: progress dialog
        radio.removeDialog(3);
        radio.hideRefreshAction();

        radio.trackTitle = item.title;

        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum= "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // Resetting the scroll position makes the dialog open at the top for each new track.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // The lookup is done, so a saved state does not start it again.
        radio.pendingTrackItem = null;
        // 2: track info dialog
        radio.showDialog(2);

    }
}
