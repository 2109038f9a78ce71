/*
 * Constants fall into groups for loading, expanding and saving, plus UNKNOWN for nothing yet
 * recorded.
 */
package com.ralmevel.lacrimapp;

// What the playlist managers are doing or last did, kept in shared preferences by name.
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
