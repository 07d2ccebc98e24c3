package com.mivorio.dev137436.app216071;

/**
 * What a live stream's Shoutcast status page reports: listener counts, bitrate, whether the
 * source is on air, and the current song title.
 */
public final class ResolvedTrack {
	/**
	 * This is a single shared instance, so empty() can be tested with ==. A parsed page with all
	 * zeros and no title is a distinct object, not "empty".
	 */
	private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the stream's source is connected. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * This is the status line's songtitle field, already trimmed by the parser.
	 */
	private final String description;

	/**
	 * The arguments come in the order of the fields of the status line.
	 */
	public ResolvedTrack(final int currentListeners, final int online, final int peakListeners,
			final int maxListeners, final int uniqueListeners, final int bitrate, final String description) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/**
	 * The shared "no stream information" result; callers compare it by identity.
	 */
	public static ResolvedTrack empty() {
		return EMPTY;
	}

	/**
	 * The song title the stream announces (empty when it announces none).
	 */
	public String getDescription() {
		return description;
	}
}
