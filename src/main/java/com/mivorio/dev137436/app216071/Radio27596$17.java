package com.mivorio.dev137436.app216071;

/**
 * Shows the info dialog with only the item's own title and description, leaving the other fields
 * empty.
 */
final class Radio27596$17
implements Runnable {
  final Radio27596 this$0;
  final AudioItem val$item;

  Radio27596$17(Radio27596 paramRadio27596, AudioItem paramAudioItem) {
    this.this$0 = paramRadio27596;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshAnimation();
    this.this$0.dismissTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoDialog();
    // Flag is set before showDialog so the dialog sees the track info state.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
