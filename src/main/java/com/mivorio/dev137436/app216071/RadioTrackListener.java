/*
 * Resolve listener for RemoteTrackInfoTask that passes a resolved track to the radio screen for
 * display. On error it only records the returned HTML, and only for two error codes.
 */
package com.mivorio.dev137436.app216071;

final class RadioTrackListener implements RemoteTrackInfoTask.ResolveListener {

	final Radio27596 radio;
	final AudioItem item;

	RadioTrackListener(Radio27596 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}

	@Override
	public final void onResolved(ResolvedTrack info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Any other error code is ignored, leaving lastBadHtml unchanged.
		switch (code) {
		case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
        case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE: radio.lastBadHtml = html; break;
		}
	}
}
