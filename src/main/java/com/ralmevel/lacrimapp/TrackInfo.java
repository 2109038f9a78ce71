/*
 * Parses an ID3v1 tag from the tail bytes an ItemRequest returns, keeping only artist, album and
 * genre name, with the genre looked up in a caller-given array.
 */
package com.ralmevel.lacrimapp;

import java.nio.charset.StandardCharsets;

/**
 * What an ID3v1 tag tells of a track. The tag is the last 128 bytes of the file: "TAG", title 30,
 * artist 30, album 30, year 4, comment 30 and the genre byte.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Returns null when the bytes do not end with an ID3v1 tag. A genre byte past the end of
	 * genres gives an empty genre.
	 */
	static TrackInfo fromId3v1(byte[] data, String[] genres) {
		if (data == null || data.length < 128) {
			return null;
		}
		int tag = data.length - 128;
		if (data[tag] != 'T' || data[tag + 1] != 'A' || data[tag + 2] != 'G') {
			return null;
		}
		// The mask turns the signed byte into 0..255, so a stored -1 becomes 255 and not a
		// negative index.
		int genre = data[tag + 127] & 0xff;
		return new TrackInfo(field(data, tag + 33), field(data, tag + 63),
				genre < genres.length ? genres[genre] : "");
	}

	// A 30-byte field, ended by the first NUL and trimmed of padding
	private static String field(byte[] data, int offset) {
		int end = offset;
		// Stops at 30 bytes when no NUL appears, so a full field is read whole.
		while (end < offset + 30 && data[end] != 0) {
			++end;
		}
		// ISO-8859-1 maps each byte to exactly one char, so the length in chars equals end -
		// offset.
		return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
