/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio68155$18 implements Runnable {
	private final Radio68155 radio;

	Radio68155$18(Radio68155 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
