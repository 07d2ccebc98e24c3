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
	public void onTrackInfo(TrackInfo trackinfo)	{		radio.removeDialog(3);		Radio27599.access$5000(radio);		radio.trackInfoTitle = item.title;		if (trackinfo != null)		{			radio.trackInfoArtist = trackinfo.artist;			radio.trackInfoAlbum = trackinfo.album;			radio.trackInfoYear = trackinfo.year;		} else		{			radio.trackInfoArtist = "";			radio.trackInfoAlbum = "";			radio.trackInfoYear = "";		}		radio.trackInfoShoutcast = "";		radio.trackInfoDescription = item.description;		Radio27599.access$4800(radio);		radio.showingTrackInfo = true;		Radio27599.access$5200(radio);		radio.showDialog(2);	}
}
