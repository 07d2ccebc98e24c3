package com.mivorio.dev137436.app216071;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Asynchronous task for extracting metadata from an asset file.
 * 
 */
public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements
		CancellableTask {
	private LoadCallback listener;

	/**
	 * Constructor.
	 * 
	 * @param listener
	 *            The listener which receives the callbacks.
	 */
	public AssetTrackInfoTask(final LoadCallback listener) {
		this.listener = listener;
	}

	/**
	 * Attempt to extract metadata from the data source.
	 * 
	 * @param dataSources
	 *            The location of the file.
	 * @return A {@link TrackInfo} object containing metadata. Returns
	 *         {@link TrackInfo#empty()} on failure.
	 */
	private static TrackInfo extractMetadata(final AssetFileDescriptor... dataSources) {
		try {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			// Only the first descriptor is read; a null first entry gives TrackInfo.empty()
			// straight away.
			if (dataSources[0] != null) {
				try {
					AssetFileDescriptor dataSource = dataSources[0];
					mmr.setDataSource(dataSource.getFileDescriptor(), dataSource.getStartOffset(),
							dataSource.getLength());

					// Artist falls back to album artist when the artist tag is null.
					return new TrackInfo.Builder().setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
							.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr
							 .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) 
							 : mmr
									.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
							.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
							.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
							.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
							.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
				} catch (IllegalArgumentException e) {
					// Bad descriptors and other runtime errors are logged and fall through to the
					// empty result instead of failing the task.
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					// The retriever is released on every path, including the successful return.
					mmr.release();
				}
			}
			return TrackInfo.empty();
		} catch (Throwable t) {
			// Anything else, such as an Error, propagates unchanged instead of being wrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Rethrows any throwable without wrapping it or declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable escape a method that declares none; the
		// return type only lets callers write "throw".
		throw (T) thrown;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... params) {
		return extractMetadata(params);
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener means a cancelled task never calls back.
		listener = null;
	}

	@Override
	protected void onPostExecute(final TrackInfo result) {
		// Both checks are kept, so no callback fires after cancellation even if the listener has
		// not yet been cleared.
		if (!isCancelled() && (listener != null)) {
			listener.onLoaded(result);
		}
	}
}
