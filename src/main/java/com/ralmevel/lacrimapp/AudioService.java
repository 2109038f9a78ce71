/*
 * Owns at most one MediaPlayer at a time. Every start command releases the current player first,
 * so a new PLAY replaces the playing track and any other command ends playback. The player is
 * prepared asynchronously and starts in onPrepared. A failed setDataSource, a non-PLAY command and
 * the end of the track all go through onCompletion, which releases the player and stops the
 * service.
 */
package com.ralmevel.lacrimapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

// Plays one track in the foreground, its notification showing the track's title and the
// playlist's name. Stops when the track ends or on STOP.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	public static final String ACTION_PLAY = "com.ralmevel.lacrimapp.AudioService.action.PLAY";
	public static final String ACTION_STOP = "com.ralmevel.lacrimapp.AudioService.action.STOP";
	public static final String EXTRA_PATH = "com.ralmevel.lacrimapp.extra.PATH";
	public static final String EXTRA_TITLE = "com.ralmevel.lacrimapp.extra.TITLE";
	/**
	 * Notification channel id, created just before the first foreground notification on Android O
	 * and later.
	 */
	private static final String CHANNEL = "playback";

	// Set by the playlist managers on their worker threads
	private static volatile Playlist playlist;
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	// The playlist that replaced the loaded one, with the same id and name
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Released before the action is checked, so even a command that is not PLAY ends the
		// current track.
		release();
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// From Android O a notification needs a channel. Creating a channel that already
			// exists does no harm, so it is done on every PLAY.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
						CHANNEL, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
			}
			// The volatile field is read once, so the null check and the use see the same
			// playlist.
			Playlist current = playlist;
			// Each PLAY calls startForeground again with id 1, which replaces the previous track's
			// notification.
			startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
					.setContentText(current != null ? current.name : null)
					.build());
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_PATH));
				player.prepareAsync();
				// NOT_STICKY: the system does not restart the service with a null intent after
				// killing it; a null intent would still reach onCompletion below.
				return START_NOT_STICKY;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null intent, any action other than PLAY, or a failed setDataSource. The
		// player may be null here; release handles that and the argument is not used.
		onCompletion(player);
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	// Also called after a playback error, and on STOP
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		release();
		// true also removes the playback notification.
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Frees the player if the system destroys the service before the track ends.
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null: the service can only be started, not bound.
		return null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
