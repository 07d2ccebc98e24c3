package com.mivorio.dev137436.app216071;

import android.widget.Toast;

/**
 * The Class ShowTrackInfoFailedRunnable is a runnable that
 * displays the Unable to get track info toast.
 */
final class ShowTrackInfoFailedRunnable implements Runnable {
	
	/** The radio. */
	final Radio27603 radio;

	/**
	 * ShowTrackInfoFailedRunnable constructor.
	 *
	 * @param Radio the radio
	 */
	ShowTrackInfoFailedRunnable(Radio27603 Radio)
		{
		radio = Radio;
		}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
		{
		// Dialog 3 is removed first so it does not stay on screen behind the failure toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
