/*
 * Handles downloads one at a time on the IntentService thread and reports each through local
 * broadcasts that carry all the request's extras, so a receiver can tell which download a
 * broadcast is about. A download sends DOWNLOADING, then PROGRESS at most every half second, then
 * one of DOWNLOADED, CANCELLED or ERROR. It sends only CANCELLED or DOWNLOADED when it was
 * cancelled beforehand or its file already exists. Cancelling works by time: the main thread
 * records a time for each source URI in a concurrent map, and the worker cancels a download whose
 * own TIMESTAMP is not later than that time.
 */
package com.ralmevel.lacrimapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH. The file is written under a temporary name and renamed when
 * whole, so a file at TO_PATH is always a complete download.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.ralmevel.lacrimapp.extra.";

	// Latest CANCEL time by key: downloads of that key requested before it are cancelled.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is taken on the main thread, so it reaches the download already running, not
		// only those queued behind it.
		if (intent != null && "com.ralmevel.lacrimapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String key = intent.getStringExtra(EXTRA + "FROM_URI");

			if (key != null) {
				// A CANCEL without TIMESTAMP uses the current time, so every download of that key
				// requested until now is cancelled.
				cancelTimes.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String key, long timestamp) {
		Long time = cancelTimes.get(key);
		// Equal times count as cancelled: a cancel at 1000 stops a request stamped 1000 but not
		// one stamped 1001. A request without TIMESTAMP reads 0, so any recorded cancel for its
		// key stops it.
		return time != null && timestamp <= time;
	}

	private Intent event(String name, Intent request) {
		Intent broadcastIntent = new Intent("com.ralmevel.lacrimapp.FileDownloader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request into the broadcast.
		broadcastIntent.putExtras(request);
		return broadcastIntent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.ralmevel.lacrimapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return; // handled in onStartCommand
		}

		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);

		if (isCancelled(key, timestamp)) {
			broadcastManager.sendBroadcast(event("CANCELLED", intent));
			return;
		}

		// Unless OVERWRITE is set, an existing target counts as done and nothing is fetched.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			broadcastManager.sendBroadcast(event("DOWNLOADED", intent));
			return;
		}

		broadcastManager.sendBroadcast(event("DOWNLOADING", intent));

		// The partial file sits beside the target; for example, "/x/a.mp3" is written as
		// "/x/a.mp3.part".
		File temp = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		String result = "DOWNLOADED";
		String message = null;

		try {
			connection = (HttpURLConnection) new URL(key).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			// The request is made at this point; an IOException from it is reported as ERROR.
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

			// For a status of 400 or above the body is not read.
			if (code >= 400) {
				message = getString(R.string.download_http_error, code, key);
			} else if (type != null && unacceptables != null &&
					unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				message = getString(R.string.download_unacceptable_type, type, key);
			} else {
				// -1 when the server gives no length, and it is sent on as TOTAL_BYTES unchanged.
				long total = connection.getContentLength();
				long progress = 0;
				// Starting at 0 means the first chunk is reported unless uptime is still under 500
				// ms.
				long lastReport = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);

				try {
					byte[] buffer = new byte[8192];
					int count;

					while ((count = in.read(buffer)) > 0) {
						// Checked for each chunk, so a cancel takes effect within one 8192-byte
						// buffer.
						if (isCancelled(key, timestamp)) {
							result = "CANCELLED";
							break;
						}

						out.write(buffer, 0, count);
						progress += count;
						long now = SystemClock.uptimeMillis();

						// At most one PROGRESS broadcast every 500 ms, so the last bytes may never
						// be reported before the final event.
						if (now - lastReport >= 500) {
							lastReport = now;
							Intent progressIntent = event("PROGRESS", intent);
							progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
							progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
							broadcastManager.sendBroadcast(progressIntent);
						}
					}
				} finally {
					in.close();
					out.close();
				}

				// The file is renamed only when the download was not cancelled, and a failed
				// rename turns into an ERROR.
				if (result.equals("DOWNLOADED") && !temp.renameTo(file)) {
					message = getString(R.string.download_not_saved, file.getPath());
				}
			}
		} catch (IOException e) {
			message = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			// Runs on every path: after a successful rename nothing is left to delete, while after
			// a cancel or an error the partial file is removed.
			temp.delete();
		}

		// An error message takes precedence over the result; otherwise the broadcast is DOWNLOADED
		// or CANCELLED.
		if (message != null) {
			Intent errorIntent = event("ERROR", intent);
			errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", message);
			broadcastManager.sendBroadcast(errorIntent);
		} else {
			broadcastManager.sendBroadcast(event(result, intent));
		}
	}
}
