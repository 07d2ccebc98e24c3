/*
 * Closes the progress dialog on the given Radio27608 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Radio27608 radio;
    
    TrackInfoFailureRunnable(Radio27608 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // 3: progress dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
