/*
 * Receives the result of resolving remote track info: a resolved track goes to
 * radio.showTrackInfo, and the raw HTML of a bad-number or not-status-line error is kept in
 * radio.lastBadHtml.
 */
package com.mivorio.dev137436.app216071;

final class Radio27598$15 implements RemoteTrackInfoTask.ResolveListener {
	final Radio27606 radio;
	final AudioItem item;

	Radio27598$15(Radio27606 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		this.radio.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch(errorCode) {
		case RemoteTrackInfoTask.ERROR_BAD_NUMBER: 
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
			this.radio.lastBadHtml = html;
			break;

		// Every other error code is ignored.
		default:
			break;
		}
	}
}
