/*
 * Fills the radio's track-info fields from a loaded TrackInfo for one audio item, then removes
 * dialog 3 and shows dialog 2. Title and description come from the item, and a null info blanks
 * artist, album and year.
 */
package com.mivorio.dev137436.app216071;

final class Radio27596$16
implements LoadCallback {
  final Radio27596 radio;
  final AudioItem item;

  Radio27596$16(Radio27596 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo info) {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.trackInfoTitle = this.item.title;
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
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
