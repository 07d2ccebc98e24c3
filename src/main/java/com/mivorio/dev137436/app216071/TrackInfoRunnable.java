package com.mivorio.dev137436.app216071;

/**
 * Shows the track info dialog with only the item's own title and description, leaving the
 * looked-up fields blank.
 */
final class TrackInfoRunnable implements Runnable
{
    final Radio117325 radio;
    final AudioItem item;
    
    TrackInfoRunnable(Radio117325 radio, AudioItem item)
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
        // Unlike TrackInfoLoadCallback, the state is saved before showingTrackInfo is set, so the
        // saved state does not record the open dialog.
        radio.savePlaybackState();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        // 2: track info dialog
        radio.showDialog(2);
    }
}
