/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27605$18
implements Runnable
{
    final Radio27606 radio;

    Radio27605$18(Radio27606 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
