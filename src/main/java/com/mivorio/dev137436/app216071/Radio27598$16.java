/*
 * When track info has loaded, closes dialog 3, clears the pending loader, fills the radio's
 * track-info fields from the item and the loaded info, and opens dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27598$16 implements LoadCallback {
	final Radio27606 radio;
	final AudioItem item;

	Radio27598$16(Radio27606 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoLoader = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with blank artist, album and year so that values
		// from the previous track are not shown.
		if(info != null) {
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
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
