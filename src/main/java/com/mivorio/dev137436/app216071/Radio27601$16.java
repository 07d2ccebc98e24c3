package com.mivorio.dev137436.app216071;

final class TrackLoadCallback implements LoadCallback {
	final Radio27601 radio;
	final AudioItem item;

	TrackLoadCallback(Radio27601 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new track info.
		radio.removeDialog(3);
		Radio27601.access$5000(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared so text from an earlier stream does not show with this
		// track.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio27601.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio27601.access$5200(radio);
		radio.showDialog(2);
	}
}
