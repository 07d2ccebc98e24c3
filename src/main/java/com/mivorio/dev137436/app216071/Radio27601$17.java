package com.mivorio.dev137436.app216071;

/**
 * Shows the track info dialog from the item's own title and description alone, with every other
 * field empty.
 */
final class FallbackTrackInfoTask implements Runnable {
	final Radio27601 radio;
	final AudioItem item;

	FallbackTrackInfoTask(Radio27601 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio27601.access$5000(radio);
		Radio27601.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio27601.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
