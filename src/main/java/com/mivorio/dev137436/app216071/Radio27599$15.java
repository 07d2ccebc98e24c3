/*
 * Receives the result of resolving remote track info for one item; a success goes to
 * showTrackInfo, a bad-number or not-status-line error stores its message in lastBadHtml, and
 * other codes are ignored.
 */
package com.mivorio.dev137436.app216071;

final class Radio27599$15 implements RemoteTrackInfoTask.ResolveListener {	final Radio27599 radio;	final AudioItem item;		Radio27599$15(Radio27599 radio, AudioItem item)	{		this.radio = radio;		this.item = item;	}
	@Override
	public void onResolved(ResolvedTrack resolvedTrack)	{		radio.showTrackInfo(item, resolvedTrack);	}
	@Override
	public void onError(String errorMessage, int resultCode)	{		switch (resultCode)		{		case RemoteTrackInfoTask.ERROR_BAD_NUMBER: 		case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE: 			radio.lastBadHtml = errorMessage;			break;		}
	}
}
