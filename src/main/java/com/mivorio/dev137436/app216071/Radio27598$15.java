package com.mivorio.dev137436.app216071;

final class Radio27598$15 implements TrackResolver.ResolveListener {
	final Radio27598 this$0;
	final AudioItem val$item;

	Radio27598$15(Radio27598 radio27598, AudioItem audioitem) {
		this.this$0 = radio27598;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackReady(ResolvedTrack resolvedtrack) {
		Radio27598.access$2900(this.this$0, this.val$item, resolvedtrack);
	}

	@Override
	public final void onFetchError(String s, int i) {
		switch(i) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
		case -3: 
		case -1:
			this.this$0.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
