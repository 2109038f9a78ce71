/*
 * Launches AudioplayerActivity in Robolectric and checks the list rows, tap to download then play,
 * long press for track info and the time-out path on a 404. It also checks the toast with no
 * network, and the grid span count as the setting and the list width change. Served tests first
 * save a playlist with PlaylistLoader so the activity loads it, and a local server serves track A
 * with an ID3v1 tag at its end.
 */
package com.ralmevel.lacrimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private AudioplayerActivity activity;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Builds a 128-byte ID3v1 tag as TrackInfo reads it: "TAG" at 0, artist at 33, album at 63 and
	 * the genre byte at 127; the names must be ASCII, as length counts chars.
	 */
	static byte[] tag(String artist, String album, int genre) {
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
		System.arraycopy(artist.getBytes(), 0, tag, 33, artist.length());
		System.arraycopy(album.getBytes(), 0, tag, 63, album.length());
		tag[127] = (byte) genre;
		return tag;
	}

	// Launches on a saved playlist: track A, tagged, served by a local server; track B answers 404.
	private void launchWithServedPlaylist() throws Exception {
		// The tag takes bytes 1000..1127, the last 128 of the body, so the whole body is sent even
		// for a range request and ItemRequest keeps just the tag.
		final byte[] body = new byte[1128];
		System.arraycopy(tag("Tag Artist", "Tag Album", 8), 0, body, 1000, 128);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/a.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist playlist = new Playlist("served", "Served");
		playlist.tracks.add(new AudioItem(base + "/a.mp3", "A", "", "audio/mpeg"));
		playlist.tracks.add(new AudioItem(base + "/b.mp3", "B", "", "audio/mpeg"));
		// Saved under the file name the activity loads, so it shows these two tracks instead of
		// the built-in ones.
		new Playlist.PlaylistLoader(playlist).save(app, AudioplayerActivity.PLAYLIST_FILE);
		activity = StartApp.launch().get();
		StartApp.runServicesUntil(() -> StartApp.rows(activity).size() == 2);
	}

	private View row(int position) {
		StartApp.rows(activity);
		return activity.list.getChildAt(position);
	}

	// The title and message that the dialog on screen shows, read off its own views
	private String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The alert title's id is not public in android.R, so it is looked up by name.
		TextView title = dialog.findViewById(app.getResources().getIdentifier("alertTitle", "id", "android"));
		TextView message = dialog.findViewById(android.R.id.message);
		return title.getText() + "\n" + message.getText();
	}

	@Test
	public void launcherShowsBuiltInPlaylist() throws Exception {
		activity = StartApp.launch().get();
		StartApp.runServicesUntil(() -> StartApp.rows(activity).size() == 3);
		List<String> rows = StartApp.rows(activity);
		String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
		for (int i = 0; i < 3; ++i) {
			// Nothing is cached yet, so each built-in title shows as not downloaded.
			assertEquals(titles[i] + " - Not downloaded", rows.get(i));
		}
	}

	@Test
	public void tapDownloadsThenPlays() throws Exception {
		launchWithServedPlaylist();
		// The first tap asks for a download; the row text changes once it is done.
		row(0).performClick();
		StartApp.runServicesUntil(() -> StartApp.rows(activity).get(0).equals("A - Downloaded"));
		assertEquals("A - Downloaded", StartApp.rows(activity).get(0));

		row(0).performClick();
		Intent play;
		// Other service starts come first, so starts are skipped until the PLAY one.
		do {
			play = shadowOf(app).getNextStartedService();
		} while (!"com.ralmevel.lacrimapp.AudioService.action.PLAY".equals(play.getAction()));
		File file = new File(play.getStringExtra("com.ralmevel.lacrimapp.extra.PATH"));
		// 1128 is the full body length, so the cached file holds the whole track and not just the
		// tag.
		assertEquals(1128, file.length());
		assertEquals("A", play.getStringExtra("com.ralmevel.lacrimapp.extra.TITLE"));
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		launchWithServedPlaylist();
		row(0).performLongClick();
		StartApp.runServicesUntil(() -> activity.trackInfoShown);
		String text = dialogText();
		// The genre line comes from the tag's genre byte 8 looked up in the app's genre list.
		assertTrue(text, text.startsWith("A\nArtist: Tag Artist\nAlbum: Tag Album\nGenre: Jazz\nURL: "));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.trackInfoShown);

		// B answers 404: its dialog shows after the time-out, with B's lines and the kept message.
		row(1).performLongClick();
		// requestErrorMessage is set at once, but the dialog waits for the time-out.
		StartApp.runServicesUntil(() -> activity.requestErrorMessage != null);
		assertFalse(activity.trackInfoShown);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(activity.trackInfoShown);
		text = dialogText();
		// "HTTP 404" is the start of the message ItemRequest builds for a status of 400 or more.
		assertTrue(text, text.startsWith("B\nURL: ") && text.contains("/b.mp3\nHTTP 404"));
	}

	@Test
	public void noNetworkShowsToast() throws Exception {
		launchWithServedPlaylist();
		// With no active network NetworkUtils.isOnline is false, so a toast appears instead of a
		// request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp")
	public void gridSettingGivesColumnsOnWideList() throws Exception {
		ActivityController<AudioplayerActivity> controller = StartApp.launch();
		activity = controller.get();
		row(0);
		// With the setting off, even a 1200dp list has one column.
		assertEquals(1, ((GridLayoutManager) activity.list.getLayoutManager()).getSpanCount());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_grid_layout), true).commit();
		// Running the lifecycle again makes the activity read the changed preference.
		controller.pause().stop().restart().start().resume();
		row(0);
		GridLayoutManager grid = (GridLayoutManager) activity.list.getLayoutManager();
		// The count follows from the list width and the target grid width.
		assertEquals(4, grid.getSpanCount());

		// The same layout manager, attached again to a list half as wide, then with the setting off
		reattach(activity.list.getWidth() / 2);
		assertEquals(2, grid.getSpanCount());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_grid_layout), false).commit();
		reattach(activity.list.getWidth());
		// With the setting off, the span falls back to one column even at full width.
		assertEquals(1, grid.getSpanCount());
	}

	/**
	 * Removing and adding the list again attaches it to the window anew after it has been laid out
	 * at the given width.
	 */
	private void reattach(int width) {
		ViewGroup parent = (ViewGroup) activity.list.getParent();
		parent.removeView(activity.list);
		activity.list.layout(0, 0, width, activity.list.getHeight());
		parent.addView(activity.list);
	}
}
