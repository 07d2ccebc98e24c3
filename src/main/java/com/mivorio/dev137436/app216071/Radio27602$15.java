/*
 * Receives the outcome of a remote track lookup for one audio item and passes it back to the
 * Radio27602 screen it was created for.
 */
package com.mivorio.dev137436.app216071;

final class Radio27602$15 implements RemoteTrackInfoTask.ResolveListener {
  final Radio27602 radio;
  final AudioItem audioItem;
  
  Radio27602$15(Radio27602 _radio, AudioItem _audioItem) {
    this.radio = _radio;
    this.audioItem = _audioItem;
  }
  
  @Override
  public final void onResolved(ResolvedTrack track) {
    this.radio.showTrackInfo(this.audioItem, track);
  }
  
  /**
   * Only the two parse error codes keep the message in lastBadHtml; all other codes are ignored.
   */
  @Override
  public final void onError(String message, int which) {
    switch (which) {
      case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
      case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
        this.radio.lastBadHtml = message;
        break;
    }
  }
}
