package com.mivorio.dev137436.app216071;

/**
 * Callback that fills the track info fields for one item and opens the info dialog.
 */
final class Radio27596$16
implements LoadCallback {
  final Radio27596 radio;
  final AudioItem item;

  Radio27596$16(Radio27596 paramRadio27596, AudioItem paramAudioItem) {
    this.radio = paramRadio27596;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo) {
    // Dialog 3 is dismissed and dialog 2 shown only after all fields are set, so the dialog reads
    // complete data.
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null) {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoDialog();
    this.radio.showingTrackInfo = true;
    this.radio.dismissTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
