/*
 * Load callback for an item's track info: it closes dialog 3, clears the task and pending item,
 * fills the radio's track-info fields from the item and the TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio68155$16 implements LoadCallback {
	private final Radio68155 radio;
	private final AudioItem item;
	
	@Override
	public final void onLoaded(TrackInfo info) {
		
		radio.removeDialog(3);

		radio.trackInfoTask = null;
		
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
	
	Radio68155$16(Radio68155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
