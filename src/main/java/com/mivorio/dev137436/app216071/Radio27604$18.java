/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, without
 * opening any info dialog.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27604$18
	implements Runnable
{
	final Radio27604 radio;

	Radio27604$18(Radio27604 radio)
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
