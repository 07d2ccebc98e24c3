package com.mivorio.dev137436.app216071;

/**
 * On a finished lookup, fills the track info fields and opens the track info dialog.
 */
final class TrackInfoLoadCallback implements LoadCallback
{
    final Radio117325 radio;
    final AudioItem item;
    
    TrackInfoLoadCallback(Radio117325 radio, AudioItem item)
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

        // Title and description always come from the item; artist, album and year only from a
        // successful lookup.
        radio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Empty strings rather than null, so the views show blanks for a missing result.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum= "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        // Saved after showingTrackInfo is set, so the open dialog is part of the saved state.
        radio.savePlaybackState();
        // 2: track info dialog
        radio.showDialog(2);

    }
}
