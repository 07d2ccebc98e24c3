/*
 * Fills the activity's track-info fields from the loaded info, or with empty strings when info is
 * null. It then closes dialog 3 and shows dialog 2, which displays these fields.
 */
package com.mivorio.dev137436.app216071;

final class Radio27604$16
	implements LoadCallback
{
	final Radio27604 radio;
	final AudioItem item;

	Radio27604$16(Radio27604 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, showing only the item's title and description.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
