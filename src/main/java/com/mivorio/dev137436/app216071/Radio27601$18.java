package com.mivorio.dev137436.app216071;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoFailureTask implements Runnable {
	final Radio27601 radio;

	TrackInfoFailureTask(Radio27601 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
