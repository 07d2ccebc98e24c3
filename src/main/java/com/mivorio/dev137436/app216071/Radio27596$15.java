package com.mivorio.dev137436.app216071;

/**
 * Listener that shows resolved track info for one item, or records the failure text.
 */
final class Radio27596$15
implements RemoteTrackInfoTask.ResolveListener {
  final Radio27596 radio;
  final AudioItem item;

  Radio27596$15(Radio27596 paramRadio27596, AudioItem paramAudioItem) {
    this.radio = paramRadio27596;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(ResolvedTrack paramResolvedTrack) {
    this.radio.showTrackInfo(this.item, paramResolvedTrack);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the failure string; other codes are dropped.
    switch (paramInt) {
      case -3: 
      case -1: 
        this.radio.lastBadHtml = paramString;
        break;
      default: 
        break;
    }
  }
}
