package com.mivorio.dev137436.app216071;

import android.content.Context;
import android.media.AudioManager;

/**
 * Handles audio focus changes.
 */
public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;

	/**
	 * The callback listener.
	 */
	Callback listener;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context from which the audio service is obtained.
	 * @param listener
	 *            The listener who receives callbacks.
	 */
	public AudioFocusHandler(final Context context, final Callback listener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * Requests audio focus for the music stream.
	 * 
	 * @param durationHint
	 *            The duration hint of the focus request.
	 * @return Whether focus was granted or not.
	 */
	public boolean requestFocus(final int durationHint) {
		// Request audio focus for playback.
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);

		// Any result other than granted, including a delayed or failed request, is reported as
		// false.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return true;
		}

		return false;
	}

	@Override
	public void onAudioFocusChange(final int focusChange) {
		if (listener != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onComplete();
				break;
			// Ducking loss passes true to onResult; full or transient loss passes false, and gain
			// calls onComplete.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onResult(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				listener.onResult(false);
				break;
			// Any other focus code, such as a request failure, is ignored.
			default:
				break;
			}
		}
	}
}
