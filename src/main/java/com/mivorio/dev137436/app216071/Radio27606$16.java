/*
 * Fills the radio's track-info fields from a loaded TrackInfo, or with an empty artist, album and
 * year when it is null, then removes dialog 3 and shows dialog 2. The title and description always
 * come from the audio item, and the shoutcast field is always cleared.
 */
package com.mivorio.dev137436.app216071;

final class Radio27606$16 implements LoadCallback {
    final Radio27606 radio;
    final AudioItem item;

    Radio27606$16(Radio27606 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        // Called last, so the dialog is shown only after every field above is set.
        radio.showDialog(2);
    }
}
