/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27608$18 implements Runnable
{
    final Radio27608 outer;
    Radio27608$18(final Radio27608 radio)
    {
        this.outer = radio;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
