/*
 * Checks that fromId3v1 gives null for data without a tag (first byte changed, or a 10-byte
 * buffer) and an empty genre for index 200, past the one-entry GENRES table.
 */
package com.ralmevel.lacrimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackInfoTest {
	private static final String[] GENRES = { "Blues" };

	@Test
	public void noTagGivesNull() {
		byte[] data = AudioplayerActivityTest.tag("Artist", "Album", 0);
		data[0] = 'X';
		assertNull(TrackInfo.fromId3v1(data, GENRES));
		assertNull(TrackInfo.fromId3v1(new byte[10], GENRES));
	}

	@Test
	public void unknownGenreIsEmpty() {
		TrackInfo info = TrackInfo.fromId3v1(AudioplayerActivityTest.tag("Artist", "Album", 200), GENRES);
		assertEquals("Artist", info.artist);
		assertEquals("", info.genre);
	}
}
