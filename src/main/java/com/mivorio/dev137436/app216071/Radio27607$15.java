package com.mivorio.dev137436.app216071;

final class Radio27607$15
	implements RemoteTrackInfoTask.ResolveListener
{

	Radio27607$15(Radio27602 radio27607, AudioItem audioItem1)
	{
		owner = radio27607;
		audioItem = audioItem1;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the returned text; every other failure code is ignored.
		switch (i) {
		default:
			return;

		case -3:	
		case -1:
			// The returned text is kept on the owner as lastBadHtml for later use.
			owner.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedtrack)
	{
		owner.showTrackInfo(audioItem, resolvedtrack);
	}

	final Radio27602 owner;
	final AudioItem audioItem;
}
