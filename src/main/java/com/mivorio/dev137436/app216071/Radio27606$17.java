/*
 * Removes dialog 3, fills the radio's track-info fields from the audio item alone, with artist,
 * album, year and shoutcast left empty, and then shows dialog 2. It matches Radio27606$16 but does
 * not need a loaded TrackInfo.
 */
package com.mivorio.dev137436.app216071;

final class Radio27606$17 implements Runnable {
   final Radio27606 radio;
   final AudioItem item;

   Radio27606$17(Radio27606 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoLoader = null;
      this.radio.trackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
