/*
 * Shows the track-info dialog 2 using only the item's title and description, after removing dialog
 * 3. The artist, album, year and shoutcast fields are cleared and the scroll position is reset to
 * the top.
 */
package com.mivorio.dev137436.app216071;

final class Radio27601$17 implements Runnable {
	final Radio27604 radio;
	final AudioItem item;

	Radio27601$17(Radio27604 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
