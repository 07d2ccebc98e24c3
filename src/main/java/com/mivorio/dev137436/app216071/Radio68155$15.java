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
		radio.onTrackResolved(item, resolvedTrack);
	}
	
	@Override
	public final void onError(String html, int status) {

		
		// Only statuses -1 and -3 keep the HTML. Other errors are ignored and leave lastBadHtml
		// unchanged.
		switch(status) {
		case -1:
		case -3:
			radio.lastBadHtml = html;
			break;
		}
	}	
}
