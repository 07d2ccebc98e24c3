package com.mivorio.dev137436.app216071;

final class Radio27598$15 implements RemoteTrackInfoTask.ResolveListener {
	final Radio27606 radio;
	final AudioItem item;

	Radio27598$15(Radio27606 radio27598, AudioItem audioitem) {
		this.radio = radio27598;
		this.item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedtrack) {
		this.radio.showTrackInfo(this.item, resolvedtrack);
	}

	@Override
	public final void onError(String s, int i) {
		switch(i) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
		case -3: 
		case -1:
			this.radio.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
