/*
 * Shows track info from the item alone: title and description are kept, artist, album, year and
 * shoutcast are blanked, and dialog 3 is swapped for dialog 2, with the now-playing UI refreshed
 * first.
 */
package com.mivorio.dev137436.app216071;

final class Radio27597$17 implements Runnable {
	final Radio27597 radio;
	final AudioItem item;

	Radio27597$17(Radio27597 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideRefreshItem();
		this.radio.updateNowPlayingUi();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.bindTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
