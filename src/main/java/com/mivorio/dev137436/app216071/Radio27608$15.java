package com.mivorio.dev137436.app216071;

/**
 * Result of resolving a track; only errors -1 and -3 keep the returned HTML, and other errors are
 * dropped silently.
 */
final class Radio27608$15 implements TrackResolver.ResolveListener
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
            case -1:
            case -3:
                // Kept on the activity for later use; it is overwritten by the next such error.
                outer.lastBadHtml = html;
                break;
        }
    }
}
