package com.mivorio.dev137436.app216071;

final class Radio27598$17 implements Runnable {
	final Radio27606 this$0;
	final AudioItem val$item;

	Radio27598$17(Radio27606 radio27598, AudioItem audioitem) {
		this.this$0 = radio27598;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's own title and description, leaving the other
		// fields blank.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoLoader = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
