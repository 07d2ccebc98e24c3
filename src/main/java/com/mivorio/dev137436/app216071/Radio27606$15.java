package com.mivorio.dev137436.app216071;

/**
 * Passes a resolved track to the radio; on errors only some error codes mark the stream as bad.
 */
final class Radio27606$15 implements RemoteTrackInfoTask.ResolveListener {
   final Radio27606 radio;
   final AudioItem item;

   Radio27606$15(Radio27606 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResolved(ResolvedTrack track) {
      this.radio.showTrackInfo(this.item, track);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only -3 and -1 (the page is no status line) mark the stream's address as bad, so the
      // radio does not ask it again (isNewHtml compares addresses); other codes drop it.
      switch (errorCode) {
         case RemoteTrackInfoTask.ERROR_BAD_NUMBER :
         case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE :
            this.radio.lastBadHtml = this.item.uri;
            break;
         default :
            break;
      }
   }
}
