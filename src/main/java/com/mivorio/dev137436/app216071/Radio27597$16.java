package com.mivorio.dev137436.app216071;

final class Radio27597$16 implements LoadCallback {

    final /* synthetic */ Radio27597 this$0;
    final /* synthetic */ AudioItem item;

    Radio27597$16(Radio27597 radio27597, AudioItem item1) {
        super();
        this.this$0 = radio27597;
        this.item = item1;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshItem();
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo is still shown, with only the item's title and description filled in.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This is always cleared, since this path never has Shoutcast data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.bindTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateNowPlayingUi();
        this.this$0.showDialog(2);
    }
}
