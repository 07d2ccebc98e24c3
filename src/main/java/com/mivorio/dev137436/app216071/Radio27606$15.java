package com.mivorio.dev137436.app216071;

/**
 * Passes a resolved track to the radio; on errors only some depth codes keep the HTML.
 */
final class Radio27606$15 implements TrackResolver.ResolveListener {
   final Radio27606 radio;
   final AudioItem item;

   Radio27606$15(Radio27606 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResolved(ResolvedTrack track) {
      Radio27606.access$2900(this.radio, this.item, track);
   }

   @Override
   public final void onError(String html, int depth) {
      // Only -3 and -1 keep the HTML; other codes drop it.
      switch (depth) {
         case -3 :
         case -1 :
            this.radio.lastBadHtml = html;
            break;
         default :
            break;
      }
   }
}
