/*
 * Load callback that removes dialog 3, stops the refresh animation, fills the owner's track-info
 * fields from the AudioItem and the loaded TrackInfo, refreshes the views and playback UI, and
 * shows dialog 2.
 */
package com.mivorio.dev137436.app216071;

final class Radio27607$16
	implements LoadCallback
{

	Radio27607$16(Radio27602 radio, AudioItem item)
	{
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void onLoaded(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = audioItem.title;
		// A null info blanks artist, album and year, so values from an earlier track never show.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(2);
	}

	final Radio27602 owner;
	final AudioItem audioItem;
}
