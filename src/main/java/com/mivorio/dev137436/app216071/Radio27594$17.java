/*
 * Runnable that opens dialog 2 for one audio item using only its title and description, blanking
 * artist, album, year and the shoutcast field, after closing dialog 3 and the refresh spinner.
 */
package com.mivorio.dev137436.app216071;

final class Radio27594$17 implements Runnable {
    final Radio27594 radio;
    final AudioItem item;

    Radio27594$17(final Radio27594 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshSpinner();
        // Unlike the load callback, updatePlaybackUi runs here before the track fields change and
        // before showingTrackInfo is set.
        this.radio.updatePlaybackUi();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.updateTrackViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
