/*
 * Fallback Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description; artist, album, year and Shoutcast fields are blanked.
 */
package com.mivorio.dev137436.app216071;

final class Radio27607$17
	implements Runnable
{

	Radio27607$17(Radio27602 radio, AudioItem item)
	{
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.updatePlaybackUi();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio27602 owner;
	final AudioItem audioItem;
}
