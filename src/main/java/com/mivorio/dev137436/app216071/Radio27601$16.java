/*
 * When track info finishes loading, this removes dialog 3 and stops the refresh animation. It
 * fills the radio's track-info fields from the item and the loaded info, resets the scroll
 * position to the top and shows dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27601$16 implements LoadCallback {
	final Radio27604 radio;
	final AudioItem item;

	Radio27601$16(Radio27604 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
