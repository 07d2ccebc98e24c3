/*
 * Shows track info with only the item's title and description and blank artist, album and year,
 * after removing dialog 3 and clearing the loader.
 */
package com.mivorio.dev137436.app216071;

final class Radio27605$17
implements Runnable
{
    final Radio27606 radio;
    final AudioItem item;

    Radio27605$17(Radio27606 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
