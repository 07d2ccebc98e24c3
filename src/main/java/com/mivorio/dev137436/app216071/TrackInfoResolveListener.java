/*
 * Passes a resolved track, together with its item, to Radio27608.showTrackInfo. On
 * ERROR_BAD_NUMBER or ERROR_NOT_STATUS_LINE it keeps the raw output in lastBadHtml; other error
 * codes are ignored.
 */
package com.mivorio.dev137436.app216071;

final class TrackInfoResolveListener implements RemoteTrackInfoTask.ResolveListener
{
    final Radio27608 radio;
    final AudioItem item;
    
    TrackInfoResolveListener(Radio27608 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack)
    {
        radio.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(String output, int error)
    {
        switch(error)
        {
            case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
                radio.lastBadHtml = output;
                break;
            default:
                break;
        }
    }
}
