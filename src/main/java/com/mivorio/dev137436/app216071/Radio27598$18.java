/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27598$18 implements Runnable {
	final Radio27606 radio;

	Radio27598$18(Radio27606 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
