/*
 * Runnable that removes dialog 3 on the radio screen and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class RadioTrackInfoError implements Runnable {

	final Radio27596 radio;

	RadioTrackInfoError(Radio27596 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
