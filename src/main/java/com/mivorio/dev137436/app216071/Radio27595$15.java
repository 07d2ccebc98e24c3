/*
 * Bridges a remote track-info lookup for one audio item back to a Radio27594 activity: a resolved
 * result is shown at once, and the raw HTML is kept only for two parse errors.
 */
package com.mivorio.dev137436.app216071;

final class Radio27595$15 implements RemoteTrackInfoTask.ResolveListener {
    final Radio27594 radio;
    final AudioItem item;

    Radio27595$15(final Radio27594 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(final ResolvedTrack info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Error codes other than these two are ignored, leaving lastBadHtml as it was.
        switch (errorCode) {
        case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
        case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
            radio.lastBadHtml = html;
            break;
        }
    }
}
