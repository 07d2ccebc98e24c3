package com.mivorio.dev137436.app216071;

/**
 * Metadata read from an audio file (asset or remote): what the track-info dialog shows for a
 * track that is not a live stream. A field the file does not carry is null.
 */
public final class TrackInfo {
	/**
	 * Built from the builder defaults, so every field of the shared instance is an empty string,
	 * not null.
	 */
	private static final TrackInfo EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	/**
	 * Values are copied at build time, so later setter calls on the same builder leave a built
	 * TrackInfo unchanged.
	 */
	private TrackInfo(final Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/**
	 * The shared result of a lookup that read nothing (all fields empty).
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public static final class Builder {
		/**
		 * Unset fields stay as empty strings. A setter given null stores null as it is.
		 */
		private String title = "";
		private String artist = "";
		private String album = "";
		private String year = "";
		private String duration = "";
		private String genre = "";

		public Builder setTitle(final String title) {
			this.title = title;
			return this;
		}

		public Builder setArtist(final String artist) {
			this.artist = artist;
			return this;
		}

		public Builder setAlbum(final String album) {
			this.album = album;
			return this;
		}

		public Builder setYear(final String year) {
			this.year = year;
			return this;
		}

		public Builder setDuration(final String duration) {
			this.duration = duration;
			return this;
		}

		public Builder setGenre(final String genre) {
			this.genre = genre;
			return this;
		}

		public TrackInfo build() {
			return new TrackInfo(this);
		}
	}
}
