/*
 * Reads one cache file in the background and registers the resulting map with AudioCacheService
 * under its filename. It then reports the outcome as a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The FILENAME and MERGE_AND_DELETE extras are copied from the
 * request into the result, so the receiver knows which file it concerns and what to do with it.
 */
package com.ralmevel.lacrimapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");
		// The result stays LOADED only when both the read and the registration complete.
		String result = "LOADED";

		try {
			// Registered before LOADED is sent: the service's receiver looks the map up by name.
			AudioCacheService.registerCache(filename,
					AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before the broader IOException so that a missing
			// file is told apart from a malformed or unreadable one, and nothing is registered in
			// either case.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
