/*
 * Receives the outcome of resolving remote track info for one AudioItem: a resolved track goes to
 * the radio's showTrackInfo, while the two listed error codes record the item's uri in
 * lastBadHtml.
 */
package com.mivorio.dev137436.app216071;

final class Radio27597$15 implements com.mivorio.dev137436.app216071.RemoteTrackInfoTask.ResolveListener {

    final Radio27597 radio;
    final AudioItem item;

    Radio27597$15(Radio27597 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            default:
                break;

            // Every other error code is ignored.
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE: 
            case RemoteTrackInfoTask.ERROR_BAD_NUMBER: 
                this.radio.lastBadHtml = this.item.uri;
                break;
        }
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        this.radio.showTrackInfo(this.item, track);
    }
}
