/*
 * Declares what the activity needs from the bound cache service: downloads by key, item lookups
 * and updates, and choosing which named cache file is current. StatusListener is the callback
 * AudioCacheMap.setItemState calls, and only when an item's state actually changes.
 */
package com.ralmevel.lacrimapp;

import android.app.PendingIntent;

public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.State newState);
	}

	/**
	 * The activity passes a track's url as the key here and in every other method of this
	 * interface.
	 */
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

	boolean requestDownload(String key);

	void cancelDownload(String key);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	boolean containsItem(String key);

	boolean isDownloaded(String key);

	String getFilePath(String key);

	String getItemName(String key);

	String getCacheDirectory();

	void requestLoad(String filename);

	void selectCache(String filename);

	void setItemSize(String key, int size);

	void setItemSizeAndState(String key, int size, CacheItem.State state);

	void setItemState(String key, CacheItem.State state);

	void setItemFlag(String key, boolean flag);
}
