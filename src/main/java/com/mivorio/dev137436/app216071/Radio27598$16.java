package com.mivorio.dev137436.app216071;

final class Radio27598$16 implements LoadCallback {
	final Radio27606 radio;
	final AudioItem item;

	Radio27598$16(Radio27606 radio27598, AudioItem audioitem) {
		this.radio = radio27598;
		this.item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the loaded details.
		this.radio.removeDialog(3);
		this.radio.trackInfoLoader = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens the info dialog, with blank artist, album and year.
		if(trackinfo != null) {
			this.radio.trackInfoArtist = trackinfo.artist;
			this.radio.trackInfoAlbum = trackinfo.album;
			this.radio.trackInfoYear = trackinfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Always cleared, so a Shoutcast value from an earlier track is not shown for this one.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
	}
}
