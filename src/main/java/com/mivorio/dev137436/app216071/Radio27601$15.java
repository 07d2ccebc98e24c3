/*
 * Receives the result of a remote track-info lookup. A resolved track is passed with the item to
 * radio.showTrackInfo. A bad-number or not-status-line error keeps the returned html in
 * radio.lastBadHtml, and any other error code is ignored.
 */
package com.mivorio.dev137436.app216071;

final class Radio27601$15 implements RemoteTrackInfoTask.ResolveListener {
	final Radio27604 radio;
	final AudioItem item;

	Radio27601$15(Radio27604 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		radio.showTrackInfo(item, resolvedTrack);
	}

	@Override
	public final void onError(final String html, int what) {
		switch (what) {
		default: break;
		case RemoteTrackInfoTask.ERROR_BAD_NUMBER:  // fall through
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
			radio.lastBadHtml = html;
			break;
		}
	}
}
