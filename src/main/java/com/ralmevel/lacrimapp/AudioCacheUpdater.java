/*
 * Prefers the map already registered with AudioCacheService, so the in-memory and on-disk copies
 * stay in step. Otherwise it reads the file, or starts an empty map when the file does not exist,
 * and in each case writes the result back. On success the autoplay extras go out with the SAVED
 * broadcast, so its receiver can start playback.
 */
package com.ralmevel.lacrimapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.ralmevel.lacrimapp.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes to the foreground as soon as it is started, before its intent is handled, just as
		// the saver does.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent broadcastIntent;

		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);

			if (map == null) {
				try {
					// A map read here is not registered, so its changes reach only the file.
					map = AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize());
				} catch (FileNotFoundException e) {
					// An empty map, so the write below creates the file.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}

			// The path and the flag are set before the state, so a status listener on a registered
			// map already sees them when the state changes.
			map.setFilePath(key, path);
			map.setItemFlag(key, true);
			map.setItemState(key, CacheItem.State.DOWNLOADED);
			map.write(this, filename);

			broadcastIntent = new Intent("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.SAVED");
			broadcastIntent.putExtra(EXTRA + "PATH", path);
			broadcastIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			broadcastIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			// A malformed file read by AudioCacheMap.read also ends here. The ERROR broadcast
			// carries only the key.
			broadcastIntent = new Intent("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.ERROR");
		}

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
