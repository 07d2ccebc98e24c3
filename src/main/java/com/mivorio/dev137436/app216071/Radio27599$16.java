package com.mivorio.dev137436.app216071;

/**
 * Callback that fills the track info fields from the loaded data and shows the info dialog.
 */
final class Radio27599$16 implements LoadCallback {	final Radio27599 radio;	final AudioItem item;		Radio27599$16(Radio27599 radio2, AudioItem audioitem)	{		radio = radio2;		item = audioitem;	}
	/**
	 * Dialog 3 is removed before dialog 2 is shown; a null trackinfo leaves artist, album and year
	 * empty, while the title and description always come from the item.
	 */
	@Override
	public void onLoaded(TrackInfo trackinfo)	{		radio.removeDialog(3);		radio.collapseRefreshAction();		radio.trackInfoTitle = item.title;		if (trackinfo != null)		{			radio.trackInfoArtist = trackinfo.artist;			radio.trackInfoAlbum = trackinfo.album;			radio.trackInfoYear = trackinfo.year;		} else		{			radio.trackInfoArtist = "";			radio.trackInfoAlbum = "";			radio.trackInfoYear = "";		}		radio.trackInfoShoutcast = "";		radio.trackInfoDescription = item.description;		radio.trackInfoScrollY = 0;		radio.showingTrackInfo = true;		radio.syncPlaybackUi();		radio.showDialog(2);	}
}
