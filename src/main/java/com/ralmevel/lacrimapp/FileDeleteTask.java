/*
 * Deletes the file at the first given path on a background thread and passes File.delete's result
 * to the callback on the main thread. Only paths[0] is used, and false means nothing was deleted,
 * including when no file was there.
 */
package com.ralmevel.lacrimapp;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onComplete(result);
	}
}
