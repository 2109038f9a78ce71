/*
 * Drives AudioCacheService in Robolectric: it binds once per test and takes the AudioCacheApi from
 * the binder. Starts that the service records are handed by hand to lazily created IntentServices,
 * whose loopers are idled together with the main looper until no start is left. A receiver turns
 * every local broadcast into one line in got, so tests compare the order of events as strings. A
 * local server echoes the request path as the body, which lets tests check downloaded content and
 * a rejected content type; the last two tests use AudioCacheMap directly.
 */
package com.ralmevel.lacrimapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

// AudioCacheService bound as the activity binds it, with the services it starts run here, against a
// local HTTP server.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra key; the receiver and start add the extra's name to it.
	 */
	private static final String EXTRA = "com.ralmevel.lacrimapp.extra.";
	private static final String BROADCAST = "com.ralmevel.lacrimapp.AudioCache.broadcast.";
	/**
	 * One entry per broadcast, as "EVENT subject" with " message" added when there is an error
	 * message.
	 */
	private final List<String> got = new ArrayList<>();
	/**
	 * One instance per IntentService class, kept so that its looper survives between runServices
	 * calls.
	 */
	private final Map<Class<?>, IntentService> services = new HashMap<>();
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheApi api;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes("UTF-8");
			// Only .html paths get text/html, which the download path rejects in
			// htmlAnswerEndsInError.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// Both outlive a test: the manager would still hold the receivers of earlier tests' services.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Runs every AsyncTask inline on the calling thread, so its result is ready once the
		// loopers are idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String event : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ")) {
			filter.addAction(BROADCAST + event);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String subject = intent.getStringExtra(EXTRA + "FROM_URI");
				// The subject falls back from FROM_URI to FILENAME, and then to FILE when building
				// the line.
				subject = subject != null ? subject : intent.getStringExtra(EXTRA + "FILENAME");
				String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				got.add(intent.getAction().substring(BROADCAST.length()) + " " + (subject != null ? subject : intent.getStringExtra(EXTRA + "FILE"))
						+ (message != null ? " " + message : ""));
			}
		}, filter);
		api = bind();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadsTwoTracksIntoCacheDirectory() throws Exception {
		assertTrue(api.requestDownload(url("a.mp3")) && api.requestDownload(url("b.mp3")));
		runServices();
		// The order of the broadcasts follows the order of the requests.
		assertEquals(asList("DOWNLOADED " + url("a.mp3"), "DOWNLOADED " + url("b.mp3")), got);
		for (String name : asList("a.mp3", "b.mp3")) {
			File file = new File(api.getFilePath(url(name)));
			assertEquals(new File(api.getCacheDirectory()), file.getParentFile());
			// The body is the request path, so the saved file holds "/a.mp3".
			assertEquals("/" + name, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			assertEquals(CacheItem.State.DOWNLOADED, api.getItem(url(name)).state);
		}
	}

	@Test
	public void secondRequestIsAlreadyInCache() throws Exception {
		api.requestDownload(url("a.mp3"));
		runServices();
		got.clear();
		assertTrue(api.requestDownload(url("a.mp3")));
		// Only the main looper is idled: a cached item is answered without starting any service.
		ShadowLooper.idleMainLooper();
		assertEquals(asList("ALREADY_IN_CACHE " + url("a.mp3")), got);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		api.requestDownload(url("a.mp3"));
		runServices();
		File file = new File(api.getFilePath(url("a.mp3")));
		got.clear();
		start("DELETE", "FROM_URI", url("a.mp3"));
		ShadowLooper.idleMainLooper();
		assertEquals(asList("DELETED " + url("a.mp3")), got);
		assertFalse(file.exists());
		assertFalse(api.isDownloaded(url("a.mp3")));
	}

	@Test
	public void cancelledDownloadEndsCancelled() throws Exception {
		CountDownLatch busy = new CountDownLatch(1);
		// Queues a task on FileDownloader's looper ahead of the download; the latch is released
		// before runServices idles that looper, so the download runs only after the cancel below.
		new Handler(looper(service(FileDownloader.class))).post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		api.requestDownload(url("a.mp3"));
		api.cancelDownload(url("a.mp3"));
		// Hands the recorded start to FileDownloader after the cancel has been requested.
		startRecorded();
		busy.countDown();
		runServices();
		assertEquals(CacheItem.State.CANCELLED, api.getItem(url("a.mp3")).state);
		assertFalse(new File(api.getFilePath(url("a.mp3"))).exists());
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		api.requestDownload(url("page.html"));
		runServices();
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).startsWith("ERROR " + url("page.html") + " Unacceptable content type text/html"));
		assertEquals(CacheItem.State.ERROR, api.getItem(url("page.html")).state);
		assertFalse(new File(api.getFilePath(url("page.html"))).exists());
	}

	@Test
	public void savedCacheIsReadBackByLoadAndSelect() throws Exception {
		api.selectCache("one");
		runServices();
		// k is a key with no download behind it; the flag set next is what isDownloaded reports
		// after the reload.
		api.setItemSizeAndState("k", 5, CacheItem.State.ERROR);
		api.setItemFlag("k", true);
		got.clear();
		start("SAVE_CACHE", null, null);
		runServices();
		assertEquals(asList("SAVED one"), got);
		// Destroying the service and clearing the static caches makes the new binding read k only
		// from the saved file.
		controller.destroy();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
		api = bind();
		start("LOAD_CACHE", "FILENAME", "one");
		runServices();
		api.selectCache("one");
		// Selecting a cache that LOAD_CACHE already loaded starts no further service.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(5, api.getItem("k").size);
		assertTrue(api.isDownloaded("k"));
		assertEquals(CacheItem.State.ERROR, api.getItem("k").state);
	}

	@Test
	public void changeWhileSavingIsSavedByNextSaveIfChanged() throws Exception {
		api.selectCache("one");
		runServices();
		start("SAVE_CACHE", null, null);
		startRecorded();
		// Runs the first save to completion before the change, so that change is newer than the
		// file.
		shadowOf(looper(service(AudioCacheSaver.class))).idle();
		// Moves the clock forward so the change gets a later time than the save.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
		api.setItemState("k", CacheItem.State.ERROR);
		ShadowLooper.idleMainLooper();
		// Start id 2 marks this as a second command; ONLY_IF_CHANGED must still write because k
		// changed after the first save.
		controller.withIntent(new Intent("com.ralmevel.lacrimapp.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
		runServices();
		assertTrue(AudioCacheMap.read(app, "one", 9).contains("k"));
	}

	@Test
	public void downloadForLeftCacheIsRecordedInItsFile() throws Exception {
		api.selectCache("one");
		runServices();
		api.requestDownload(url("a.mp3"));
		// Switches caches while the download for one is still queued, so its result must go to
		// one's file.
		api.selectCache("two");
		runServices();
		assertTrue(got.contains("DOWNLOADED " + url("a.mp3")));
		AudioCacheMap saved = AudioCacheMap.read(app, "one", 9);
		assertTrue(saved.isDownloaded(url("a.mp3")));
		assertTrue(new File(saved.getFilePath(url("a.mp3"))).exists());
	}

	@Test
	public void mapPastCapacityDropsLeastRecentlyUsedWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2: a third key drops the least recently used one and reports it to the
		// callback.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File file = new File(map.generateFilePath("a"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setFilePath("a", file.getPath());
		map.setItemFlag("a", true);
		map.setItemSize("b", 1);
		// Reading a marks it as recently used, so b becomes the oldest.
		map.getItem("a");
		map.setItemSize("c", 1);
		assertFalse(map.contains("b"));
		// b, added with only a size, is dropped without an entry in deleted.
		assertEquals(asList(), deleted);
		map.setItemSize("d", 1);
		// a, set up with a file and the flag, is now the oldest; the callback gets it with success
		// true and its file is removed.
		assertEquals(asList("a true"), deleted);
		assertFalse(file.exists());
		assertTrue(map.contains("c") && map.contains("d"));
	}

	@Test
	public void mergeTakesOtherItemsOverOwn() {
		AudioCacheMap own = new AudioCacheMap(9, null);
		AudioCacheMap other = new AudioCacheMap(9, null);
		own.setItemSize("a", 1);
		own.setItemSize("b", 2);
		other.setItemSize("a", 3);
		own.merge(other);
		// The value in other wins for a shared key, while keys only in own are kept.
		assertEquals(3, own.getItem("a").size);
		assertEquals(2, own.getItem("b").size);
	}

	private AudioCacheApi bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Binds as the activity does and casts the binder's service to the API the tests call.
		return (AudioCacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	private void start(String action, String extra, String value) {
		Intent intent = new Intent("com.ralmevel.lacrimapp.AudioCache.action." + action, null, app, AudioCacheService.class);
		if (extra != null) {
			intent.putExtra(EXTRA + extra, value);
		}
		// Flags 0 and start id 1; the ONLY_IF_CHANGED test sends its own command with start id 2.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@SuppressWarnings("unchecked")
	private IntentService service(Class<?> serviceClass) {
		return services.computeIfAbsent(serviceClass,
				c -> Robolectric.buildService((Class<? extends IntentService>) c).create().get());
	}

	private static Looper looper(IntentService service) {
		// IntentService keeps its worker looper in this private field, read by reflection.
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	// Robolectric only records startService; the recorded starts are handed to the services here.
	private void startRecorded() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// onStartCommand queues the intent on the service's own looper; it runs only when that
			// looper is idled.
			service(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, 1);
		}
	}

	/**
	 * Handling one intent can record further starts, so the loop repeats until none is left.
	 */
	private void runServices() throws Exception {
		do {
			startRecorded();
			for (IntentService service : services.values()) {
				shadowOf(looper(service)).idle();
			}
			ShadowLooper.idleMainLooper();
		} while (shadowOf(app).peekNextStartedService() != null);
	}
}
