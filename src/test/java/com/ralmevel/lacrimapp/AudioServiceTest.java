/*
 * Plays one track through AudioService with Robolectric's shadow MediaPlayer. It checks the data
 * source, the playing state, the foreground notification text and that the service stops itself
 * once the track has finished.
 */
package com.ralmevel.lacrimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void playPlaysTheTrackInTheForegroundUntilItEnds() {
		String path = "/data/track1.mp3";
		// Registers a 1000 ms track with no preparation delay, so the player can start as soon as
		// the looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Captures the shadow of the player the service creates, since the service does not expose
		// it.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		// Supplies the playlist whose name becomes the notification text.
		AudioService.onPlaylistExpanded(new Playlist("builtin", "Sample tracks"));
		Intent play = new Intent(AudioService.ACTION_PLAY, null, RuntimeEnvironment.getApplication(), AudioService.class)
			.putExtra(AudioService.EXTRA_PATH, path).putExtra(AudioService.EXTRA_TITLE, "Track 1");
		AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
		// Lets the queued prepare and start callbacks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(path), player[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		Bundle shown = shadowOf(service).getLastForegroundNotification().extras;
		assertEquals("Track 1 Sample tracks",
			shown.getCharSequence(Notification.EXTRA_TITLE) + " " + shown.getCharSequence(Notification.EXTRA_TEXT));
		// Two seconds is past the 1000 ms duration, so completion fires, the player is released
		// and the service stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
