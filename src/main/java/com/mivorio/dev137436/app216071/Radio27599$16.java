package com.mivorio.dev137436.app216071;

/**
 * Callback that fills the track info fields from the loaded data and shows the info dialog.
 */
final class Radio27599$16 implements LoadCallback {	final Radio27599 radio;	final AudioItem item;		Radio27599$16(Radio27599 radio, AudioItem item)	{		this.radio = radio;		this.item = item;	}
	/**
	 * Dialog 3 is removed before dialog 2 is shown; a null info leaves artist, album and year
	 * empty, while the title and description always come from the item.
	 */
	@Override
	public void onLoaded(TrackInfo info)	{		radio.removeDialog(3);		radio.collapseRefreshAction();		radio.trackInfoTitle = item.title;		if (info != null)		{			radio.trackInfoArtist = info.artist;			radio.trackInfoAlbum = info.album;			radio.trackInfoYear = info.year;		} else		{			radio.trackInfoArtist = "";			radio.trackInfoAlbum = "";			radio.trackInfoYear = "";		}		radio.trackInfoShoutcast = "";		radio.trackInfoDescription = item.description;		radio.trackInfoScrollY = 0;		radio.showingTrackInfo = true;		radio.syncPlaybackUi();		radio.showDialog(2);	}
}
