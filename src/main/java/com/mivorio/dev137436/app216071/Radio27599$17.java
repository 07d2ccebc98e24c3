/*
 * Removes dialog 3, then fills the track-info fields from the item's title and description with
 * empty artist, album, year and shoutcast, resets scrolling and shows dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27599$17 implements Runnable {	final Radio27599 radio;	final AudioItem item;		Radio27599$17(Radio27599 radio, AudioItem item)	{		this.radio = radio;		this.item = item;	}
	@Override
	public void run()	{		radio.removeDialog(3);		radio.collapseRefreshAction();		radio.syncPlaybackUi();		radio.trackInfoTitle = item.title;		radio.trackInfoArtist = "";		radio.trackInfoAlbum = "";		radio.trackInfoYear = "";		radio.trackInfoShoutcast = "";		radio.trackInfoDescription = item.description;		radio.trackInfoScrollY = 0;		radio.showingTrackInfo = true;		radio.showDialog(2);	}
}
