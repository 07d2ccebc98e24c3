package com.mivorio.dev137436.app216071;

final class Radio27598$17 implements Runnable {
	final Radio27598 this$0;
	final AudioItem val$item;

	Radio27598$17(Radio27598 radio27598, AudioItem audioitem) {
		this.this$0 = radio27598;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's own title and description, leaving the other
		// fields blank.
		this.this$0.removeDialog(3);
		Radio27598.access$5000(this.this$0);
		Radio27598.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio27598.access$4800(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
