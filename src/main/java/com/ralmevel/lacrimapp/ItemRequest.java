/*
 * Reads only the end of a remote resource off the main thread and answers through a Listener on
 * the main thread. start spawns a thread that calls run. run asks for a suffix range, keeps a
 * rolling 128-byte tail of whatever body arrives, and posts one callback to the main looper.
 * cancel only sets a volatile flag, which both the read loop and the posted callback read.
 */
package com.ralmevel.lacrimapp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the last 128 bytes of a URL on a background thread and answers its listener on the
 * main thread. Error codes: -1 the connection or read failed, -2 cancelled, -3 an HTTP status
 * of 400 or more.
 */
final class ItemRequest implements Runnable {
	interface Listener {
		void onResponse(ItemResponse response);

		void onError(String errorMessage, int errorCode);
	}

	private final String url;
	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	ItemRequest(String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	void start() {
		new Thread(this, "ItemRequest").start();
	}

	/**
	 * A request cancelled before its answer is delivered answers -2 instead.
	 */
	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		ItemResponse response = null;
		String message = null;
		int code = 0;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Asks for the final 128 bytes; a server that honours this answers 206, which is below
			// 400 and so takes the reading path.
			connection.setRequestProperty("Range", "bytes=-128");
			int status = connection.getResponseCode();
			if (status >= 400) {
				message = "HTTP " + status + " " + connection.getResponseMessage();
				code = -3;
			} else {
				// Servers that ignore the range send the whole body: only its last 128 bytes are kept.
				byte[] tail = new byte[0];
				byte[] buffer = new byte[4096];
				InputStream in = connection.getInputStream();
				int n;
				while (!cancelled && (n = in.read(buffer)) > 0) {
					// Example: a 100-byte tail and n = 50 give joined length 128, fromBuffer 50
					// and fromTail 78, so tail[22..100) is followed by buffer[0..50); a 4096-byte
					// read gives fromTail 0 and keeps buffer[3968..4096).
					byte[] joined = new byte[Math.min(128, tail.length + n)];
					int fromBuffer = Math.min(n, joined.length);
					int fromTail = joined.length - fromBuffer;
					System.arraycopy(tail, tail.length - fromTail, joined, 0, fromTail);
					System.arraycopy(buffer, n - fromBuffer, joined, fromTail, fromBuffer);
					tail = joined;
				}
				in.close();
				response = new ItemResponse(status, connection.getContentType(), tail);
			}
		} catch (IOException e) {
			message = e.toString();
			code = -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The locals are reassigned above, so they are copied into finals that the anonymous
		// Runnable can capture.
		final ItemResponse result = response;
		final String errorMessage = message;
		final int errorCode = code;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// cancelled is read here on the main thread, not captured, so a cancel that lands
				// after the worker ends still answers -2.
				if (cancelled) {
					listener.onError("Cancelled", -2);
				} else if (result != null) {
					listener.onResponse(result);
				} else {
					listener.onError(errorMessage, errorCode);
				}
			}
		});
	}
}
