/*
 * Fills the track-info fields of a Radio27602 screen from a loaded TrackInfo for one audio item.
 * It then refreshes the views and shows dialog 2, after first removing dialog 3.
 */
package com.mivorio.dev137436.app216071;

final class Radio27602$16 implements LoadCallback {
  final Radio27602 radio;
  final AudioItem audioItem;
  
  Radio27602$16(Radio27602 _radio, AudioItem _audioItem) {
    this.radio = _radio;
    this.audioItem = _audioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result still opens the dialog, with artist, album and year left blank; the shoutcast
    // field is cleared in every case.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.updatePlaybackUi();
    this.radio.showDialog(2);
  }
}
