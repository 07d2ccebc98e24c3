package com.mivorio.dev137436.app216071;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Asynchronous task reading the metadata of a remote audio file from its URL.
 */
public final class HttpTrackInfoTask extends AsyncTask<String, Integer, TrackInfo> implements
		CancellableTask {
	private LoadCallback listener;

	public HttpTrackInfoTask(final LoadCallback listener) {
		this.listener = listener;
	}

	/**
	 * @return the file's metadata; {@link TrackInfo#empty()} when it can't be read.
	 */
	@Override
	protected TrackInfo doInBackground(final String... urls) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// The header map selects the URL overload. A bad or unreachable source throws a
			// RuntimeException, which the catch turns into TrackInfo.empty().
			mmr.setDataSource(urls[0], new HashMap<String, String>());
			// Artist falls back to album artist when the artist tag is null, as for assets.
			String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new TrackInfo.Builder().setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(artist != null ? artist
							: mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			try {
				// release() declares IOException; a failed release is only logged, and the result
				// already chosen is still returned.
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener here, together with the isCancelled() check in onPostExecute,
		// keeps a cancelled task from ever reporting a result.
		listener = null;
	}

	@Override
	protected void onPostExecute(final TrackInfo result) {
		if (!isCancelled() && (listener != null)) {
			listener.onLoaded(result);
		}
	}
}
