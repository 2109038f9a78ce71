/*
 * Immutable holder for one ItemRequest answer; data is stored as given, not copied.
 */
package com.ralmevel.lacrimapp;

/**
 * The answer to an ItemRequest: the HTTP code, the content type and the last 128 bytes (or
 * fewer) of the body.
 */
final class ItemResponse {
	final int code;
	final String contentType;
	final byte[] data;

	ItemResponse(int code, String contentType, byte[] data) {
		this.code = code;
		this.contentType = contentType;
		this.data = data;
	}
}
