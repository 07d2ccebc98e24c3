/*
 * Runs when track info finishes loading: it removes dialog 3, clears the loader, fills the radio's
 * track-info fields from the result, or with blanks when the result is null, and then shows dialog
 * 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27605$16
implements LoadCallback
{
    final Radio27606 radio;
    final AudioItem item;

    Radio27605$16(Radio27606 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the scroll is reset to the top before the
        // dialog opens.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
