package com.mivorio.dev137436.app216071;

final class Radio27597$17 implements Runnable {
	final /* synthetic */ Radio27597 this$0;
	final /* synthetic */ AudioItem item;

	Radio27597$17(Radio27597 radio27597, AudioItem item1) {
		super();
		this.this$0 = radio27597;
		this.item = item1;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description when no lookup result is used. Views are
		// refreshed before the fields are set and are not refreshed again afterward.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshItem();
		this.this$0.updateNowPlayingUi();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.bindTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
