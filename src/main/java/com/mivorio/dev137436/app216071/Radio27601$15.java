package com.mivorio.dev137436.app216071;

final class TrackResolveListener implements Callbacks.ResolveListener {
	final Radio27601 radio;
	final AudioItem item;

	TrackResolveListener(Radio27601 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		Radio27601.access$2900(radio, item, resolvedTrack);
	}

	@Override
	public final void onError(final String html, int what) {
		// Only error codes -3 and -1 keep the returned HTML; every other code is ignored.
		switch (what) {
		default: break;
		case -3:  // fall through
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
