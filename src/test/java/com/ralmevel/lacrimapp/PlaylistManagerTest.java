/*
 * Runs the same playlist tests against two IntentService managers, made interchangeable by
 * parameters giving each one's action prefix, load-intent factory, status reader and
 * current-playlist accessors. setUp creates the service and records each broadcast it sends; run
 * feeds intents to onStartCommand, drains the worker looper and then the main looper so those
 * broadcasts arrive, and returns the record. Tests compare that list with the status and current
 * playlist the manager is left with.
 */
package com.ralmevel.lacrimapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

// Both playlist managers, each started with its own intents as the app starts it.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the extra keys: STATUS is read from broadcasts, the others are put on intents.
	 */
	private static final String EXTRA = "com.ralmevel.lacrimapp.PlaylistManager.extra.";
	@Parameter(0) public Class<? extends IntentService> managerClass;
	@Parameter(1) public String prefix;
	@Parameter(2) public BiFunction<Context, String, Intent> loadIntent;
	@Parameter(3) public Function<ContextWrapper, PlaylistStatus> status;
	@Parameter(4) public Consumer<Playlist> setCurrent;
	@Parameter(5) public Supplier<Playlist> getCurrent;
	/**
	 * Broadcasts seen since the last run, each as "SUFFIX STATUS"; run clears and returns this
	 * same list object, so compare it before the next run.
	 */
	private final List<String> got = new ArrayList<>();
	private Context app;
	private IntentService manager;

	@Parameters(name = "{1}")
	public static List<Object[]> managers() {
		return asList(row(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPrefix(),
				AudioplayerPlaylistManager::createLoadIntent, AudioplayerPlaylistManager::readStatus,
				AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist),
			row(Audioplayer_1590443898_73dc9e1b59_PlaylistManager.class, Audioplayer_1590443898_73dc9e1b59_PlaylistManager.getActionPrefix(),
				Audioplayer_1590443898_73dc9e1b59_PlaylistManager::createLoadIntent, Audioplayer_1590443898_73dc9e1b59_PlaylistManager::getStatus,
				Audioplayer_1590443898_73dc9e1b59_PlaylistManager::setCurrentPlaylist, Audioplayer_1590443898_73dc9e1b59_PlaylistManager::getCurrentPlaylist));
	}

	private static Object[] row(Class<? extends IntentService> managerClass, String prefix, BiFunction<Context, String, Intent> loadIntent,
			Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
		return new Object[] {managerClass, prefix, loadIntent, status, setCurrent, getCurrent};
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildService(managerClass).create().get();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A broadcast not added here never reaches the receiver, so got would silently lack it.
		for (String broadcast : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The 10 skipped characters are "broadcast.", so prefix +
				// "broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED" plus the STATUS
				// extra, or "null" when it is absent.
				got.add(intent.getAction().substring(prefix.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(loadIntent.apply(app, "missing")));
	}

	@Test
	public void expandedPlaylistIsSavedAndLoadsBackFreshThenStale() throws Exception {
		// One expand gives two broadcasts, expanded then saved, because expand sets
		// SAVE_AFTER_EXPANDING.
		assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(expand(R.array.playlist_titles)));
		List<String> expanded = tracks(getCurrent.get());
		assertEquals(3, expanded.size());
		assertSame(getCurrent.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		// With the current playlist cleared, the tracks compared below can only come from loading
		// the saved file.
		setCurrent.accept(null);
		assertEquals(asList("PLAYLIST_LOADED null"), run(load(60000L)));
		assertEquals(PlaylistStatus.FRESH, status.apply(manager));
		assertEquals(expanded, tracks(getCurrent.get()));
		// The file is now over 1 ms old, so a max age of 1 gives STALE, where 60000 above gave
		// FRESH.
		Thread.sleep(5);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load(1L)));
	}

	@Test
	public void cancelDuringLoadIsCancelledLoadingAndLaterExpandCancelled() {
		CountDownLatch loading = new CountDownLatch(1);
		// Puts a task on the worker looper that waits for the latch, so the load cannot be handled
		// until the cancel intent has also been delivered.
		new Handler(workerLooper()).post(() -> {
			try {
				loading.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		manager.onStartCommand(loadIntent.apply(app, "playlist"), 0, 1);
		manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 2);
		loading.countDown();
		// With no intents, run only drains the loopers, handling the queued load, which reports
		// CANCELLED_LOADING.
		assertEquals(asList("ERROR CANCELLED_LOADING"), run());
		// The cancel still holds afterwards: a new expand is refused too.
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), run(expand(R.array.playlist_titles)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(manager));
	}

	@Test
	public void expandWithArraysOfUnequalLengthFails() {
		// emailAddressTypes differs in length from the playlist arrays, so expansion reports
		// ERROR_EXPANDING.
		assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand(android.R.array.emailAddressTypes)));
	}

	private Intent load(long maxAgeMillisecs) {
		return loadIntent.apply(app, "playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
	}

	/**
	 * Sets a new current playlist first, since the expanded tracks are read back from it; the ids
	 * name parallel arrays of files, titles, descriptions and track types.
	 */
	private Intent expand(int titlesResId) {
		setCurrent.accept(new Playlist("builtin", "Sample tracks"));
		return new Intent(prefix + "action.EXPAND", null, app, managerClass)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
			.putExtra(EXTRA + "FILENAME", "playlist")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private List<String> run(Intent... intents) {
		got.clear();
		for (Intent intent : intents) {
			manager.onStartCommand(intent, 0, 3);
		}
		// Worker first, so its broadcasts are queued before the main looper is idled to deliver
		// them.
		shadowOf(workerLooper()).idle();
		ShadowLooper.idleMainLooper();
		return got;
	}

	private Looper workerLooper() {
		// IntentService keeps its worker thread's looper in this private field, read by
		// reflection.
		return ReflectionHelpers.getField(manager, "mServiceLooper");
	}

	private static List<String> tracks(Playlist playlist) {
		// Each track becomes "url title", so playlists compare by content rather than identity.
		return playlist.tracks.stream().map(track -> track.url + " " + track.title).collect(Collectors.toList());
	}
}
