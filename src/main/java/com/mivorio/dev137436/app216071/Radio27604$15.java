package com.mivorio.dev137436.app216071;

/**
 * Forwards a resolved track with its audio item to Radio27604; on some errors keeps the error
 * text.
 */
final class Radio27604$15
	implements RemoteTrackInfoTask.ResolveListener
{
	final Radio27604 radio;
	final AudioItem item;

	Radio27604$15(Radio27604 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -1 and -3 (the page is no status line) store the stream's address in
		// lastBadHtml, so it is not asked again (isNewHtml compares addresses); any other code is
		// ignored.
		switch (errorCode)
		{
			default:
				return;

			case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
			case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
				radio.lastBadHtml = item.uri;
				break;
		}
	}
}
