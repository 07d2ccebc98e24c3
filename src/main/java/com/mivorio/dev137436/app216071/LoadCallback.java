package com.mivorio.dev137436.app216071;

/**
 * Receives the result of a file metadata lookup ({@link AssetTrackInfoTask},
 * {@link HttpTrackInfoTask}) on the main thread. A cancelled task never calls it.
 */
public interface LoadCallback {
	/**
	 * info is TrackInfo.empty() when the file could not be read.
	 */
	void onLoaded(TrackInfo info);
}
