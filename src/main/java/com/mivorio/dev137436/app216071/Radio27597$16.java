/*
 * Fills the radio's track-info fields from a loaded TrackInfo and the item's title and
 * description, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27597$16 implements LoadCallback {

    final Radio27597 radio;
    final AudioItem item;

    Radio27597$16(Radio27597 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshItem();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the load returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.bindTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.updateNowPlayingUi();
        this.radio.showDialog(2);
    }
}
