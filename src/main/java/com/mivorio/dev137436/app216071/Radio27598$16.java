package com.mivorio.dev137436.app216071;

final class Radio27598$16 implements LoadCallback {
	final Radio27606 this$0;
	final AudioItem val$item;

	Radio27598$16(Radio27606 radio27598, AudioItem audioitem) {
		this.this$0 = radio27598;
		this.val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the loaded details.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoLoader = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the info dialog, with blank artist, album and year.
		if(trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared, so a Shoutcast value from an earlier track is not shown for this one.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
