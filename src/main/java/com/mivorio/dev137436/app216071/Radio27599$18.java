/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27599$18 implements Runnable {	final Radio27599 radio;		Radio27599$18(Radio27599 radio)	{		this.radio = radio;	}
	@Override
	public void run()	{		radio.removeDialog(3);		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	}
}
