package com.mivorio.dev137436.app216071;

/**
 * Callback that fills the track info fields for one item and opens the info dialog.
 */
final class Radio27596$16
implements LoadCallback {
  final Radio27596 this$0;
  final AudioItem val$item;

  Radio27596$16(Radio27596 paramRadio27596, AudioItem paramAudioItem) {
    this.this$0 = paramRadio27596;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo) {
    // Dialog 3 is dismissed and dialog 2 shown only after all fields are set, so the dialog reads
    // complete data.
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshAnimation();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.dismissTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
