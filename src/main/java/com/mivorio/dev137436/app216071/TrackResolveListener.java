package com.mivorio.dev137436.app216071;

/**
 * Receives the track lookup result for an audio item and hands it to Radio27603.
 *
 */
final class TrackResolveListener implements RemoteTrackInfoTask.ResolveListener {
	
	/** The radio. */
	final Radio27603 radio;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new track resolve listener.
	 *
	 * @param Radio the radio
	 * @param PlayItem the play item
	 */
	TrackResolveListener(Radio27603 Radio, AudioItem PlayItem)
		{
		radio = Radio;
		item = PlayItem;
		}

	/**
	 * On resolved.
	 *
	 * @param ResolvedTrack the resolved track
	 */
	@Override
	public final void onResolved(ResolvedTrack ResolvedTrack)
		{
		// The result is handed on unchanged; this listener only binds the item to the callback.
		radio.showTrackInfo(item, ResolvedTrack);
		}

	/**
	 * On error.
	 *
	 * @param Response the response
	 * @param ErrorCode the error code
	 */
	@Override
	public final void onError(String Response, int ErrorCode)
		{
		// Only codes -3 and -1 keep the response on the radio; all other codes are ignored.
		switch (ErrorCode)
			{
			case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
			case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
				// Remember the response that caused the error
				radio.lastBadHtml = Response;
				break;
			default:
				break;
			}
		}
	}
