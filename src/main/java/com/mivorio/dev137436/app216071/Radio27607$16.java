package com.mivorio.dev137436.app216071;

final class Radio27607$16
	implements LoadCallback
{

	Radio27607$16(Radio27602 radio27607, AudioItem audioItem1)
	{
		owner = radio27607;
		audioItem = audioItem1;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so only one of them is visible at a time.
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = audioItem.title;
		// A null track info blanks artist, album and year instead of keeping values from the
		// previous track.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, whatever the track info holds.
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
