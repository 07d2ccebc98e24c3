package com.mivorio.dev137436.app216071;

final class Radio27598$15 implements RemoteTrackInfoTask.ResolveListener {
	final Radio27606 this$0;
	final AudioItem val$item;

	Radio27598$15(Radio27606 radio27598, AudioItem audioitem) {
		this.this$0 = radio27598;
		this.val$item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedtrack) {
		this.this$0.showTrackInfo(this.val$item, resolvedtrack);
	}

	@Override
	public final void onError(String s, int i) {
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
