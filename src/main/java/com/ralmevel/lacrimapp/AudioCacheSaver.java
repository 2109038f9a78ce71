/*
 * Writes the in-memory map registered under a filename back to that file, working as a foreground
 * IntentService, and broadcasts SAVED or ERROR together with the filename. It saves only a map
 * already registered with AudioCacheService. An unregistered filename is reported as ERROR and the
 * file is left untouched.
 */
package com.ralmevel.lacrimapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the saver and the updater show while they work, on the channel
	 * AudioCacheService creates.
	 */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go to the foreground at once, not when
		// its turn in the queue comes.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		// The superclass queues the intent for the worker thread, where onHandleIntent runs.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");
		// Null when no map is registered under this filename.
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String result = "ERROR";

		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// The failure is only logged; the broadcast still reports ERROR.
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
