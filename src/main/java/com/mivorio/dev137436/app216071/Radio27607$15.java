/*
 * Resolve listener for one AudioItem of a Radio27602: a resolved track goes to showTrackInfo, and
 * only two parse error codes keep the returned html in owner.lastBadHtml.
 */
package com.mivorio.dev137436.app216071;

final class Radio27607$15
	implements RemoteTrackInfoTask.ResolveListener
{

	Radio27607$15(Radio27602 radio, AudioItem item)
	{
		owner = radio;
		audioItem = item;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode) {
		// Every other error code is ignored and stores nothing.
		default:
			return;

		case RemoteTrackInfoTask.ERROR_BAD_NUMBER:	
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
			owner.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		owner.showTrackInfo(audioItem, track);
	}

	final Radio27602 owner;
	final AudioItem audioItem;
}
