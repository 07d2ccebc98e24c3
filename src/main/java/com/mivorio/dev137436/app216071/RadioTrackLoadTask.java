/*
 * Runnable that shows the track-info dialog for an AudioItem with no extra details. Artist, album,
 * year and the Shoutcast field are blanked, title and description come from the item, and then
 * dialog 3 is swapped for dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class RadioTrackLoadTask implements Runnable {

	final Radio27596 radio;
	final AudioItem item;

	RadioTrackLoadTask(Radio27596 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		// Unlike RadioInfoListener, the old dialog is dismissed before the fields change rather
		// than after.
		radio.dismissTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
