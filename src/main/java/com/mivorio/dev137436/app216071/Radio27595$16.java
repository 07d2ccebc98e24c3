/*
 * Load callback that closes dialog 3 and the refresh spinner, fills a Radio27594's track fields
 * from one audio item and its loaded metadata, refreshes the track views and opens dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27595$16 implements LoadCallback {
    final Radio27594 radio;
    final AudioItem item;

    Radio27595$16(final Radio27594 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.hideRefreshSpinner();
        this.radio.trackTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are set to empty strings so
        // values from an earlier track do not remain.
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackViews();
        this.radio.showingTrackInfo = true;
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
