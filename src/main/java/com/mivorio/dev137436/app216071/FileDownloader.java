/*
 * Downloads one URL per queued intent to a file path on the IntentService worker thread, with a
 * Wi-Fi lock held during the transfer. Its progress and result go out as broadcasts: DOWNLOADING,
 * then PROGRESS, then one of DOWNLOADED, ERROR or CANCELLED. Cancel requests are handled on the
 * main thread in onStartCommand. The two threads share cancelled, sourceUri and progressListener:
 * the worker writes sourceUri and the listener, and the main thread sets the cancel flags that the
 * worker reads after the transfer.
 */
package com.mivorio.dev137436.app216071;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Set on the main thread by a cancel or onDestroy and read on the worker thread, so volatile
	 * keeps the write visible.
	 */
	private volatile boolean cancelled;
	/**
	 * Written by the worker before each download so onStartCommand can match a cancel request
	 * against the transfer in progress.
	 */
	private volatile String sourceUri;
	ProgressListener progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file, or null when an argument is null or an IOException occurred;
	 * the IOException case also sends an ERROR broadcast. IllegalArgumentException from the
	 * filename guess is not caught here.
	 */
	private File downloadFile(String from, String toPath, String acceptHeader, 
			Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (from == null || toPath == null)
			return null;
		File dest = new File(toPath);

		// If given a directory, guess the filename
		if (dest.isDirectory()) {
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
			dest = new File(dest, filename);
		}

		// Don't bother to download if we're not overwriting and it exists.
		if (!overwrite && dest.exists()) {
			// No DOWNLOADING broadcast is sent on this path, yet the caller still reports the
			// existing file as DOWNLOADED.
			return dest;
		}

		WifiManager mgr = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock lock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			// Acquire wifi lock
			if (lock != null) {					
				// With reference counting off, the single release in finally frees the lock. A
				// failed acquire is only logged, and the download goes on without the lock.
				lock.setReferenceCounted(false);
				try { lock.acquire(); } 
				catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
			}
			String destPath = dest.getAbsolutePath();
			Intent i = new Intent();
			// Carries the resolved absolute path, including any guessed filename, rather than the
			// raw toPath.
			i.setAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADING");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", from);
			i.putExtra("com.mivorio.dev137436.app216071.extra.TO_PATH", destPath);
			sendBroadcast(i);
			
			// A fresh listener per download, so a cancel flags only the current transfer.
			progressListener = new ProgressListener(from);
			if (from == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(from, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// Reject if content type is unacceptable.
				if ((unacceptableMimeTypes != null) && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type."); 
				}
				HttpUtils.downloadToFile(connection, dest, progressListener);
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			sendErrorBroadcast(from, ex.getMessage());
			return null;
		}
		finally {
			// isHeld guards the case where acquire threw and the lock was never taken.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		// Also reached when the connection was null or the transfer was cancelled; onHandleIntent
		// checks cancelled before trusting this result.
		return dest;
	}

	private void sendCancelledBroadcast(String from) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", from);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String from, String msg) {
		Intent errIntent = new Intent();
		errIntent.setAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", from);
		errIntent.putExtra("com.mivorio.dev137436.app216071.extra.ERROR_MESSAGE", msg);
		sendBroadcast(errIntent);
	}
	
	@Override
	public void onDestroy() {
		// Setting the listener flag makes the next onProgress return true to the running download.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no download.
		if ("com.mivorio.dev137436.app216071.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored in the field before downloading so a concurrent cancel can compare against it.
		sourceUri = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI");
		String destPath = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.ACCEPT_HEADER");
		ArrayList<String> bad = intent.getStringArrayListExtra("com.mivorio.dev137436.app216071.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.OVERWRITE", true);
		if (sourceUri == null || destPath == null) {
			sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		File out = downloadFile(sourceUri, destPath, acceptHeader, bad, overwrite);

		// Cancel is checked first, so a cancelled download reports CANCELLED even when a file was
		// returned.
		if (cancelled) {
			sendCancelledBroadcast(sourceUri);
		}
		else if (out != null) {
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", false);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.DOWNLOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", sourceUri);
			i.putExtra("com.mivorio.dev137436.app216071.extra.TO_PATH", out.getAbsolutePath());
			i.putExtra("com.mivorio.dev137436.app216071.extra.AUTOPLAY", autoplay);
			sendBroadcast(i);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev137436.app216071.FileDownloader.action.CANCEL")) {
				// Verify the request matches the download we're doing
				String from = intent.getStringExtra("com.mivorio.dev137436.app216071.extra.FROM_URI");
				// A cancel with no FROM_URI cancels whatever is running. An empty string never
				// matches, and any other value must equal the current sourceUri.
				if (from == null || (from.length() > 0 && from.equals(sourceUri))) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					sendCancelledBroadcast(sourceUri);
					stopSelf();						
				}
			}
		}
		// Every intent, a cancel included, still goes to the queue; onHandleIntent skips cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts PROGRESS for one URI with bytesDone and totalBytes, the running sum of every
	 * addBytes call.
	 */
	private final class ProgressListener implements HttpUtils.DownloadCallback {
		private String uri;
		boolean cancelled;
		private long totalBytes;

		ProgressListener(String uri) {
			this.uri = uri;
		}
		
		@Override
		public final boolean onProgress(long bytesDone) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app216071.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app216071.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev137436.app216071.extra.PROGRESS_BYTES", bytesDone);
				intent.putExtra("com.mivorio.dev137436.app216071.extra.TOTAL_BYTES", totalBytes);
				sendBroadcast(intent);
			}
			// Once cancelled, progress broadcasts stop and true is returned to the download
			// callback's caller.
			return cancelled; 
		}

		@Override
		public final void addBytes(long bytes) {
			totalBytes += bytes;
		}
	}
}
