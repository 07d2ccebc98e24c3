package com.mivorio.dev137436.app216071;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous task reading a live stream's Shoutcast status page: {@code 7.html} at the root of
 * the stream's server. Its body (possibly wrapped in HTML tags) is one line
 * {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Integer, ResolvedTrack> implements
		CancellableTask {
	/** The page is not a status line (too few fields). */
	public static final int ERROR_NOT_STATUS_LINE = -1;
	/** The page looks like a status line but a number field is not a number. */
	public static final int ERROR_BAD_NUMBER = -3;

	/**
	 * Receives the result on the main thread. A page that can't be read gives
	 * {@link #onError(String, int)} with the raw page and one of the ERROR_ codes, then
	 * {@link #onResolved(ResolvedTrack)} with {@link ResolvedTrack#empty()}; so does a server that
	 * can't be reached, without the onError call. A cancelled task calls neither.
	 */
	public interface ResolveListener {
		void onResolved(ResolvedTrack track);

		void onError(String html, int errorCode);
	}

	private ResolveListener listener;
	private String errorPage;
	private int errorCode;

	public RemoteTrackInfoTask(final ResolveListener listener) {
		this.listener = listener;
	}

	@Override
	protected ResolvedTrack doInBackground(final String... streamUrls) {
		String page;
		try {
			// The absolute path keeps the stream URL's scheme, host and port and replaces its path
			// and query.
			page = fetch(new URL(new URL(streamUrls[0]), "/7.html"));
		} catch (IOException e) {
			e.printStackTrace();
			return ResolvedTrack.empty();
		}
		// fromHtml strips the tags. The limit of 7 keeps commas in the song title, so
		// "5,1,9,100,7,128,A, B" gives the title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return error(page, ERROR_NOT_STATUS_LINE);
		}
		try {
			return new ResolvedTrack(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return error(page, ERROR_BAD_NUMBER);
		}
	}

	private ResolvedTrack error(final String page, final int code) {
		// These are written on the background thread and read in onPostExecute on the main thread;
		// a non-null page marks the error.
		errorPage = page;
		errorCode = code;
		return ResolvedTrack.empty();
	}

	private static String fetch(final URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Shoutcast servers send the audio stream instead of the page to clients that are not
		// browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing the listener ensures a cancelled task reports nothing.
		listener = null;
	}

	@Override
	protected void onPostExecute(final ResolvedTrack result) {
		if (!isCancelled() && (listener != null)) {
			if (errorPage != null) {
				// The error comes first, then onResolved with the empty result.
				listener.onError(errorPage, errorCode);
			}
			listener.onResolved(result);
		}
	}
}
