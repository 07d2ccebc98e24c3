/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and trackInfoShoutcast, after removing dialog 3 and stopping the refresh animation.
 */
package com.mivorio.dev137436.app216071;

final class Radio27596$17
implements Runnable {
  final Radio27596 radio;
  final AudioItem item;

  Radio27596$17(Radio27596 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.stopRefreshAnimation();
    this.radio.dismissTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoDialog();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
