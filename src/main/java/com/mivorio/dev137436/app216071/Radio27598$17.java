/*
 * Opens the track-info dialog with only the item's title and description, after closing dialog 3
 * and clearing the pending loader and item.
 */
package com.mivorio.dev137436.app216071;

final class Radio27598$17 implements Runnable {
	final Radio27606 radio;
	final AudioItem item;

	Radio27598$17(Radio27606 radio, AudioItem item) {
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
		// The scroll position is reset so dialog 2 opens at the top, the same as on the successful
		// load path.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
