/*
 * Single-method callback for handing a TrackInfo to whoever asked for it.
 */
package com.ralmevel.lacrimapp;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
