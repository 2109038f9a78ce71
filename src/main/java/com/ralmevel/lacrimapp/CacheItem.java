/*
 * Mutable record for one cache key: its file path, which is empty when there is none, its size,
 * its state, and a downloaded flag that the code checks apart from the state.
 */
package com.ralmevel.lacrimapp;

public class CacheItem {
	public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String filePath = "";
	public int size;
	public State state = State.READY;
	public boolean downloaded;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
