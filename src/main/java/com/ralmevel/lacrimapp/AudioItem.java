/*
 * Plain mutable holder for a track's four strings. The activity uses url both as the cache key and
 * as the download source.
 */
package com.ralmevel.lacrimapp;

// One track of a playlist.
public class AudioItem {
	public String url, title, description, trackType;

	public AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
