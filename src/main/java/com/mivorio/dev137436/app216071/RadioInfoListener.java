/*
 * Callback that fills the radio screen's track-info fields from a loaded TrackInfo and switches
 * from dialog 3 to dialog 2. A null TrackInfo blanks artist, album and year, while title and
 * description always come from the AudioItem.
 */
package com.mivorio.dev137436.app216071;

final class RadioInfoListener implements LoadCallback {
	final Radio27596 radio;
	final AudioItem item;

	
	RadioInfoListener(Radio27596 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		// The open track-info dialog is dismissed only after its fields are updated, and just
		// before dialog 2 is shown.
		radio.dismissTrackInfoDialog();
		radio.showDialog(2);
	}
}
