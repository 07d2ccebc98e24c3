/*
 * Opens the track-info dialog 2 with only the item's title and description after dialog 3 is
 * closed. The artist, album, year and shoutcast fields are cleared.
 */
package com.mivorio.dev137436.app216071;

final class Radio27604$17
	implements Runnable
{
	final Radio27604 radio;
	final AudioItem item;

	Radio27604$17(Radio27604 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resetting the scroll offset makes the dialog open at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
