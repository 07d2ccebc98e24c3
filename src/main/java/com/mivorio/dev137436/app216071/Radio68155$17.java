/*
 * Runnable that closes dialog 3, clears the task and pending item, then opens dialog 2 with only
 * the item's title and description and every other track-info field empty.
 */
package com.mivorio.dev137436.app216071;

final class Radio68155$17 implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	Radio68155$17(Radio68155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio68155 radio;
	private final AudioItem item;
}
