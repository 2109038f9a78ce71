/*
 * Keeps per-key CacheItem records for one cache file in an access-ordered LinkedHashMap and saves
 * them as tab-separated UTF-8 lines in app-private storage. Every read or change of the map
 * happens while holding the AudioCacheMap object's own lock; the status listener is called only
 * after that lock is released. A missing key reads as a fresh empty item, while every setter
 * creates the item on first use, so any setter can add a key and may evict another one.
 */
package com.ralmevel.lacrimapp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key, least recently used first. Past its capacity the eldest
 * item goes, and its downloaded file with it.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every put makes size() 1, which is greater than 0, so the item just added
	 * is evicted at once: EMPTY never holds an item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * This field is public and can be reassigned, so the eviction code copies it into a local
	 * before the null check and the call.
	 */
	public DeleteListener deleteListener;
	public AudioCacheApi.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The final argument true selects access order: get and put move a key to the end, so
		// iteration, and therefore write, runs from least to most recently used. containsKey
		// leaves the order unchanged.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// This runs after each put. With capacity 3, adding a fourth distinct key makes
				// size() 4, so the least recently used entry is removed.
				if (size() <= capacity) {
					return false;
				}

				CacheItem item = eldest.getValue();

				// The entry is always dropped, but a file is deleted only for an item flagged
				// downloaded whose path is not empty.
				if (item.downloaded && item.filePath.length() > 0) {
					File file = new File(item.filePath);
					// A file that is already gone also counts as a successful delete.
					boolean success = file.delete() || !file.exists();
					DeleteListener listener = AudioCacheMap.this.deleteListener;

					if (listener != null) {
						listener.onDeleteResult(eldest.getKey(), item.filePath, success);
					}
				}

				return true;
			}
		};
	}

	/**
	 * Always called while holding the lock. Inserting here can evict another item, so
	 * deleteListener may run while the lock is held.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * For a missing key the result is a new item that is not stored, so changes made to it are
	 * lost. For a present key the result is the stored object itself, and reading it counts as a
	 * use in the LRU order.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.State getItemState(String key) {
		return getItem(key).state;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public String getFilePath(String key) {
		return getItem(key).filePath;
	}

	public String getItemName(String key) {
		return AudioCacheService.basename(getFilePath(key));
	}

	public synchronized void setFilePath(String key, String path) {
		obtain(key).filePath = path;
	}

	public synchronized void setItemFlag(String key, boolean flag) {
		obtain(key).downloaded = flag;
	}

	public synchronized void setItemSize(String key, int size) {
		obtain(key).size = size;
	}

	/**
	 * Size and state are set under two separate lock acquisitions, so another thread can see the
	 * new size before the new state.
	 */
	public void setItemSizeAndState(String key, int size, CacheItem.State state) {
		setItemSize(key, size);
		setItemState(key, state);
	}

	public void setItemState(String key, CacheItem.State state) {
		synchronized (this) {
			CacheItem item = obtain(key);

			if (item.state == state) {
				return;
			}

			item.state = state;
		}

		// The listener is read once and called after the synchronized block, only when the state
		// really changed.
		AudioCacheApi.StatusListener listener = statusListener;

		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public String getCacheDirectory() {
		// Relies on AudioplayerApplication having stored its context, which happens in
		// Application.onCreate.
		return new File(AudioplayerApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
	}

	public String generateFilePath(String key) {
		// Characters other than letters, digits, dot, underscore and hyphen become underscores;
		// for example "a b.mp3" becomes "a_b.mp3".
		String name = AudioCacheService.basename(key).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hashCode of the whole key is used as a prefix, so keys that share a base name
		// usually get different files.
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Takes in the other map's items; where both hold a key, the other's item wins.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;

		// The other map is copied under its own lock and the copy is then added under this one.
		// The two locks are never held together, so two maps merging into each other at the same
		// time cannot deadlock.
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}

		synchronized (this) {
			// The CacheItem objects themselves are shared between the two maps, not copied. putAll
			// still applies this map's capacity and can evict older items, and their files with
			// them.
			items.putAll(copy);
		}
	}

	/**
	 * One line per item, eldest first: key, path, size, state and flag, separated by tabs.
	 */
	public synchronized void write(Context context, String filename) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file.
		Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");

		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.size + "\t" + item.state.name() + "\t" + item.downloaded + "\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * A download queued or running when the file was written is not running any more once it
	 * is read back, so such an item reads as READY.
	 */
	public static AudioCacheMap read(Context context, String filename, int capacity) throws IOException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));

		try {
			String line;

			while ((line = reader.readLine()) != null) {
				// The limit of -1 keeps trailing empty fields. For example, "k\t\t0\tREADY\tfalse"
				// still splits into five fields, the path field being empty.
				String[] fields = line.split("\t", -1);

				if (fields.length != 5) {
					// One malformed line makes the whole read fail.
					throw new IOException("Bad cache line: " + line);
				}

				CacheItem item = new CacheItem();
				item.filePath = fields[1];
				// A NumberFormatException from parseInt, or an unknown name in valueOf, is an
				// IllegalArgumentException; both are turned into an IOException below.
				// parseBoolean never throws: any value other than "true" reads as false.
				item.size = Integer.parseInt(fields[2]);
				item.state = CacheItem.State.valueOf(fields[3]);
				item.downloaded = Boolean.parseBoolean(fields[4]);

				if (item.state == CacheItem.State.QUEUED || item.state == CacheItem.State.DOWNLOADING) {
					item.state = CacheItem.State.READY;
				}

				// The item is put directly, so no status listener is called. Capacity still
				// applies, though: when the file holds more lines than capacity, the earliest
				// lines are evicted and their downloaded files are deleted, with no listener told.
				map.items.put(fields[0], item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			reader.close();
		}

		return map;
	}
}
