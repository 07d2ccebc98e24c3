/*
 * Opens the track-info dialog for an audio item with only its title and description filled in and
 * every other field blank, after removing dialog 3.
 */
package com.mivorio.dev137436.app216071;

final class Radio27602$17 implements Runnable {
  final Radio27602 radio;
  final AudioItem audioItem;
  
  Radio27602$17(Radio27602 _radio, AudioItem _audioItem) {
    this.radio = _radio;
    this.audioItem = _audioItem;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    // Here the playback UI is refreshed before showingTrackInfo is set, unlike in the loaded
    // callback.
    this.radio.updatePlaybackUi();
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
