/*
 * Receives the result of a remote track-info lookup: a resolved track is passed to the radio's
 * showTrackInfo, and the HTML from two specific error codes is kept on the radio.
 */
package com.mivorio.dev137436.app216071;

final class Radio27605$15
implements RemoteTrackInfoTask.ResolveListener
{
    final Radio27606 radio;
    final AudioItem item;

    Radio27605$15(Radio27606 radio, AudioItem item)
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
        switch (errorCode)
        {
        // Other error codes are ignored and leave lastBadHtml as it was.
        default:
            return;

        case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE: 
        case RemoteTrackInfoTask.ERROR_BAD_NUMBER: 
            radio.lastBadHtml = html;
            break;
        }
    }
}
