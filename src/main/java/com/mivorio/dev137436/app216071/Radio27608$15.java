package com.mivorio.dev137436.app216071;

/**
 * Result of resolving a track; only errors -1 and -3 (the page is no status line) mark the
 * stream's address as bad, so the radio does not ask it again (isNewErrorHtml compares addresses);
 * other errors are dropped silently.
 */
final class Radio27608$15 implements RemoteTrackInfoTask.ResolveListener
{
    final Radio27608 outer;
    final AudioItem item;
    Radio27608$15(final Radio27608 radio, final AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final ResolvedTrack track)
    {
        outer.showTrackInfo(item, track);
    }
    
    @Override
    public final void onError(final String html, final int code)
    {
        switch(code)
        {
            default:
                break;
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
            case RemoteTrackInfoTask.ERROR_BAD_NUMBER:
                outer.lastBadHtml = item.uri;
                break;
        }
    }
}
