/*
 * Receives the result of a remote track-info lookup for one audio item: a resolved track is passed
 * to the radio's showTrackInfo, and a bad-number or not-status-line error stores the returned HTML
 * in lastBadHtml; other errors are ignored.
 */
package com.mivorio.dev137436.app216071;

final class Radio27596$15
implements RemoteTrackInfoTask.ResolveListener {
  final Radio27596 radio;
  final AudioItem item;

  Radio27596$15(Radio27596 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(ResolvedTrack track) {
    this.radio.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String html, int errorCode) {
    switch (errorCode) {
      case RemoteTrackInfoTask.ERROR_BAD_NUMBER: 
      case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE: 
        this.radio.lastBadHtml = html;
        break;
      default: 
        break;
    }
  }
}
