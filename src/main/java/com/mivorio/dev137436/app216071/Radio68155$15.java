package com.mivorio.dev137436.app216071;

final class Radio68155$15 implements RemoteTrackInfoTask.ResolveListener {
	final private Radio68155 radio;
	final private AudioItem item;

	Radio68155$15 (Radio68155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		radio.showTrackInfo(item, resolvedTrack);
	}
	
	@Override
	public final void onError(String html, int status) {

		
		// Only statuses -1 and -3 (the page is no status line, or its numbers are not numbers) mark
		// the stream's address as bad, so the radio does not ask it again (isNewHtml compares
		// addresses). Other errors are ignored and leave lastBadHtml unchanged.
		switch(status) {
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
		case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
			radio.lastBadHtml = item.uri;
			break;
		}
	}	
}
