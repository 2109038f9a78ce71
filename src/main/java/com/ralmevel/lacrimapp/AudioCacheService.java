/*
 * Runs the audio cache as an Android service that owns one in-memory AudioCacheMap (currentCache)
 * and drives helper services by intents: AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and
 * FileDownloader. Each helper reports back through local broadcasts, which four inner receivers
 * turn into state updates and re-broadcast as AudioCache.* actions. The receivers and public
 * methods share the filename markers currentFilename, loadingFilename, pendingSaveFile and
 * queuedFilename, plus pendingDownloads and activeDownloads. Every started download raises
 * activeDownloads and shows the foreground notification. Each finished, cancelled or failed
 * download lowers it, and at zero the cache is saved if changed and the service leaves the
 * foreground. onCreate must run before any of this, because it registers the receivers and
 * attaches the change listener.
 */
package com.ralmevel.lacrimapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to currentCache. Because onDestroy sets
 * currentCache to null, every delegating method checks for null first and falls back to an empty
 * result.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Handles loader results of two kinds. Loads flagged MERGE_AND_DELETE come from requestLoad
	 * and are merged into the current map. Plain loads come from loadCache and only take effect if
	 * their file is still the selected one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.MERGE_AND_DELETE", false)) {
						// Returns false when no map is registered under that name or the name is
						// the current file; only a real merge bumps lastChangeTime and broadcasts
						// LOADED.
						boolean merged = mergeCacheMap(filename);

						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						switchCache(filename, true);

						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				// Only the cancellation of the load this service started is reported; a stale
				// cancellation is ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				// A merge-load source that is missing is recorded in preferences so requestLoad
				// skips it next time; no error is broadcast for it.
				if (intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				// Errors from merge loads stay silent; only the tracked plain load reports an
				// error.
				if (!intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}

		}
	}

	/**
	 * Handles saver results. Every outcome for pendingSaveFile clears it and then starts the load
	 * of queuedFilename, if one is waiting. Results for any other filename are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFile)) {
					// Uses the start time, not the finish time, so changes made while the save ran
					// stay unsaved. For example, a save starts at 900 ms, a change happens at 1000
					// ms and SAVED arrives at 1100 ms: lastSaveTime becomes 900, which is below
					// 1000.
					lastSaveTime = saveStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					pendingSaveFile = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename); // pick up where we left
						queuedFilename = "";
					}
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastCancelled(filename);
					pendingSaveFile = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename); // pick up where we left
						queuedFilename = "";
					}
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");

				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastError();
					pendingSaveFile = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename); // pick up where we left
						queuedFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Handles AudioCacheUpdater results, which FileDownloaderReceiver requests when a download
	 * belongs to a cache file other than the selected one. Pending keys are removed and counted
	 * down as in the downloader receiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.KEY");

				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ralmevel.lacrimapp.extra.PATH");

					// The autoplay PendingIntent fires before the bookkeeping. A cancelled
					// PendingIntent is swallowed so the counters below are still adjusted.
					if (intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException canceled) {
								// There's nothing we can do about this after the fact.
							}
						}
					}

					// pendingDownloads is set back to null once empty; isPending and
					// addPendingDownload both accept a null set.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						// The counter is clamped at zero so an extra result cannot drive it
						// negative. Reaching zero saves pending changes and removes the foreground
						// notification.
						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event is acted on when it was started for the selected
	 * cache file, or when its key exists in the current map. A DOWNLOADED event for another file
	 * is also handed to AudioCacheUpdater so that file records it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.AUDIO_CACHE_FILENAME");
			// download() tags each request with currentFilename, so a match here means the
			// download was started while the present cache was selected.
			boolean current = filename != null && filename.equals(currentFilename);

			if ("com.ralmevel.lacrimapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");

				if (key != null && key.length() > 0 && (current || currentCache.contains(key))) {
					String path = intent.getStringExtra("com.ralmevel.lacrimapp.extra.TO_PATH");
					currentCache.setItemState(key, CacheItem.State.DOWNLOADING);
					// The key is marked pending here, but activeDownloads is not raised; only
					// download() raises it, together with the foreground notification.
					addPendingDownload(key);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.ralmevel.lacrimapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");

				if (key != null && key.length() > 0) {
					if (current || currentCache.contains(key)) {
						String path = intent.getStringExtra("com.ralmevel.lacrimapp.extra.TO_PATH");
						// deleteItem clears this same flag after removing the file.
						currentCache.setItemFlag(key, true);

						currentCache.setItemState(key, CacheItem.State.DOWNLOADED);

						if (intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException canceled) {
									// There's nothing we can do about this after the fact.
								}
							}
						}

						// Taken before the key leaves pendingDownloads, because isPending would
						// return false after the removal.
						boolean onCurrent = current || isPending(key);

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// Only downloads of the selected file, or ones this service tracked as
						// pending, count down the foreground counter.
						if (onCurrent) {
							--activeDownloads;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download of another cache file, the updater service is asked to mark
					// the item downloaded in that file. This happens even if the key was also
					// updated in the current map above.
					if (!current) { // Let the cache be updated.
						String realPath = intent.getStringExtra("com.ralmevel.lacrimapp.extra.TO_PATH");

						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() &&
								realPath != null && !realPath.isEmpty()) {
							Intent setDownloadedIntent = new Intent("com.ralmevel.lacrimapp.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								// Copies every extra of the downloader broadcast first; the three
								// putExtra calls below then override the filename, key and path.
								setDownloadedIntent.putExtras(intent.getExtras());
							}

							setDownloadedIntent.putExtra("com.ralmevel.lacrimapp.extra.AUDIO_CACHE_FILENAME", filename);
							setDownloadedIntent.putExtra("com.ralmevel.lacrimapp.extra.KEY", key);
							setDownloadedIntent.putExtra("com.ralmevel.lacrimapp.extra.PATH", realPath);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
						}
					}
				}

				return;
			}

			if ("com.ralmevel.lacrimapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");

				if (key != null && key.length() > 0 && (current || currentCache.contains(key))) {
					// Missing extras default to 0. For example, total 5,000,000 and progress
					// 1,250,000 draw a bar a quarter full. The notification uses the foreground
					// id, so it updates that notification in place.
					long progress = intent.getLongExtra("com.ralmevel.lacrimapp.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ralmevel.lacrimapp.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.ralmevel.lacrimapp.extra.TO_PATH");
					String name = path != null ? basename(path) : "";

					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

				return;
			}

			if ("com.ralmevel.lacrimapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");

				if (key != null && key.length() > 0 && (current || currentCache.contains(key))) {
					// The item state is updated whenever the key is known, but the counter only
					// changes for the selected file or a pending key, as with DOWNLOADED.
					currentCache.setItemState(key, CacheItem.State.CANCELLED);

					if (current || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				return;
			}

			if ("com.ralmevel.lacrimapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");

				if (key != null && key.length() > 0 && (current || currentCache.contains(key))) {
					// Broadcasts the downloader's message when there is one, and otherwise a
					// generic error with an empty FILE extra.
					currentCache.setItemState(key, CacheItem.State.ERROR);
					String message = intent.getStringExtra("com.ralmevel.lacrimapp.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0) {
						broadcastErrorMessage(key, message);
					} else {
						broadcastError();
					}

					if (current || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each receiver is created and registered in onCreate and unregistered and nulled in
	 * onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Package-private so the broadcast helpers and receivers share one LocalBroadcastManager
	 * instance.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys with a download in flight. The set is created lazily and set back to null whenever it
	 * empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of started downloads not yet finished, cancelled or failed; receivers clamp it at
	 * zero.
	 */
	private int activeDownloads;

	/**
	 * Filename of the save in progress, or "" when none. It is null until onCreate registers the
	 * saver receiver.
	 */
	private String pendingSaveFile;
	/**
	 * Filename of the plain load in progress, or "" when none; loadCache uses it to skip duplicate
	 * requests.
	 */
	private String loadingFilename;
	/**
	 * Name of the selected cache file, or "" before selectCache runs; download requests carry it
	 * to tell the selected cache's events apart.
	 */
	private String currentFilename = "";
	/**
	 * Filename whose load should start after the current save ends; every consumer resets it to
	 * "".
	 */
	private String queuedFilename = "";

	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Start time of the last confirmed save, compared with lastChangeTime by hasUnsavedChanges.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Bumped by changeListener on every item state change and by a successful merge.
	 */
	private long lastChangeTime;

	/**
	 * Attached to each map this service makes current. It reports deletions through
	 * broadcastDeleted, or an error naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String filename, String path, boolean success) {
			if (success) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename,
									  getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced by switchCache and mergeCacheMap and set to null in onDestroy; onCreate attaches
	 * changeListener to it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call raises activeDownloads. The receivers' decrements balance it before stopForeground
	 * runs.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static so maps stay reachable by filename through findCache beyond this service instance. It
	 * is created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * A null map removes the entry, because ConcurrentHashMap rejects null values. An empty or
	 * null name is ignored.
	 */
	public static void registerCache(String name, AudioCacheMap map) {
		if (name != null && name.length() > 0) {
			if (cachesByName == null) {
				cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cachesByName != null) {
				if (map != null) {
					cachesByName.put(name, map);
				} else {
					cachesByName.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, or before anything has been registered.
	 */
	public static AudioCacheMap findCache(String name) {
		return name != null && name.length() > 0 && cachesByName != null ? cachesByName.get(name)
																		 : null;
	}

	/**
	 * Makes the map registered under filename the current one after calling merge on it with the
	 * old current map. It then deletes that file asynchronously, marks it not found and drops its
	 * registration. The merged result now lives only under currentFilename.
	 */
	private boolean mergeCacheMap(String filename) {
		boolean merged = false;

		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap cacheMap = findCache(filename);

			if (cacheMap != null) {
				cacheMap.deleteListener = deleteListener;
				cacheMap.statusListener = changeListener;

				if (cacheMap != currentCache && currentCache != null) {
					cacheMap.merge(currentCache);
				}

				currentCache = cacheMap;
				// registerCache ignores an empty currentFilename, so with no selected file the
				// merged map is not registered.
				registerCache(currentFilename, currentCache);

				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = getFileStreamPath(filename);

				String path = file.getAbsolutePath();

				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean result) {
							// Deletes asynchronously - don't worry if it's not successful
						}
					}).execute(path);
				}

				markNotFound(this, filename);

				if (filename.length() > 0 && cachesByName != null) {
					cachesByName.remove(filename);
				}

				merged = true;
			}
		}

		return merged;
	}

	/**
	 * Stores a flag named "notfound_" plus the filename in the "AudioCacheService" preferences;
	 * apply writes it asynchronously. requestLoad reads the same key.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under filename before the saver starts, since the intent carries only
	 * the filename. A second request for the same file is skipped. A request for a different file
	 * replaces pendingSaveFile, so the earlier save's result is then ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(pendingSaveFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cacheMap);
			saveIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
			pendingSaveFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * If no map is registered for filename, a fresh one is registered and loaded. The loader's
	 * LOADED then reaches this method again, finds that map and makes it current. currentFilename
	 * is set last in both branches, so the loader receiver's equality check matches.
	 */
	private void switchCache(String filename, boolean merging) {
		AudioCacheMap existingCacheMap = findCache(filename);

		if (existingCacheMap == null) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = changeListener;
			registerCache(filename, currentCache);

			loadCache(filename);
		} else {
			existingCacheMap.deleteListener = deleteListener;
			existingCacheMap.statusListener = changeListener;

			if (merging && currentCache != null && existingCacheMap != currentCache) {
				existingCacheMap.merge(currentCache);
			}

			currentCache = existingCacheMap;
		}

		currentFilename = filename;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFilename, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Compares wall-clock times. A change at 1000 ms after a save started at 900 ms counts as
	 * unsaved, even if that save finishes later. A save started at 1200 ms clears it.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. setContentText and setProgress change the shared builder, so
	 * download() resets the text to "" before each new notification. The "audio_cache" channel is
	 * created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Cuts at the last '/', and looks for '\' only when there is no '/'. For example, "dir/a.mp3"
	 * gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and null gives "".
	 */
	static String basename(String path) {
		String name = path != null ? path : "";
		int pos = name.lastIndexOf('/');

		if (pos < 0) {
			pos = name.lastIndexOf('\\');
		}

		if (pos >= 0) {
			name = name.substring(pos + 1);
		}

		return name;
	}

	/**
	 * Every item state change marks the cache unsaved, broadcasts STATUS_CHANGE with the state
	 * name and key, then forwards to statusListener if one is set.
	 */
	private StatusListener changeListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.State newState) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.STATUS", newState.name());
			broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, newState);
			}
		}
	};

	/**
	 * Always saves currentCache, whatever file the name refers to.
	 */
	private void saveCache(String filename) {
		startSaving(filename, currentCache);
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(key);
	}

	/**
	 * Returning true from onUnbind makes the system call onRebind when a client binds again.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * On Android O and later, the low-importance channel must exist before any notification is
	 * posted on "audio_cache". Each receiver is registered at most once, guarded by its null
	 * field.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
																			  getString(R.string.audio_manager_notification_channel),
																			  NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null or shared EMPTY map is replaced so changeListener is never attached to the shared
		// instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}

		currentCache.statusListener = changeListener;

		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralmevel.lacrimapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralmevel.lacrimapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralmevel.lacrimapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralmevel.lacrimapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralmevel.lacrimapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// pendingSaveFile and loadingFilename only become "" here, after their receivers
				// are registered.
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralmevel.lacrimapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before saveIfChanged, so any save started here completes without
	 * this instance handling its result. The listeners are detached because the map may stay
	 * registered in cachesByName after the service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no filename is given. SET_ITEM
	 * does nothing. START_NOT_STICKY keeps the system from restarting the service after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("com.ralmevel.lacrimapp.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, a save happens only if a change is newer than the last
			// confirmed save start.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.ralmevel.lacrimapp.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			loadCache(filename);
		} else if (action.equals("com.ralmevel.lacrimapp.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ralmevel.lacrimapp.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoPlayIntent);
		} else if (action.equals("com.ralmevel.lacrimapp.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.ralmevel.lacrimapp.extra.FROM_URI");
			deleteItem(key);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public final void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setItemSize(key, size);
		}
	}

	@Override
	public final void setItemSizeAndState(String key, int size, CacheItem.State state) {
		if (currentCache != null) {
			currentCache.setItemSizeAndState(key, size, state);
		}
	}

	@Override
	public final void setItemState(String key, CacheItem.State state) {
		if (currentCache != null) {
			currentCache.setItemState(key, state);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setItemFlag(key, flag);
		}
	}

	/**
	 * loadingFilename is set before the loader starts, so its LOADED broadcast can be matched
	 * against it. The same file already loading is not requested twice.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadIntent);

			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * A key already pending returns true without adding to the active count. The foreground
	 * notification is shown, and the count raised, only when a download is started.
	 */
	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
		if (isPending(key)) { // Already in progress...
			return true;
		}

		if (currentCache != null && key != null && key.length() > 0) {
			// A cache entry whose file has vanished falls through and is downloaded again.
			if (!overwrite && currentCache.isDownloaded(key)) { // already cached
				String path = currentCache.getFilePath(key);

				if (new File(path).exists()) { // The file really exists - notify the listener
					currentCache.setItemState(key, CacheItem.State.READY);

					broadcastAlreadyInCache(key, path);

					return true; // nothing for the network to do
				}
			}

			// Offline, the request is refused with no state change, and the caller gets false.
			if (NetworkUtils.isOnline()) {
				currentCache.setItemState(key, CacheItem.State.QUEUED);
				new File(currentCache.getCacheDirectory())
						.mkdirs(); // Make sure the cache directory exists
				String realPath = currentCache.generateFilePath(key);

				currentCache.setFilePath(key, realPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.FROM_URI", key);
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.TO_PATH", currentCache.getFilePath(key));
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY", autoplay);
				// Tags the request so FileDownloaderReceiver can tell events of the selected cache
				// apart.
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader is always told not to overwrite; the overwrite argument only
				// bypasses the already-cached check above.
				downloadIntent.putExtra("com.ralmevel.lacrimapp.extra.OVERWRITE", false);

				// Reject HTML responses
				ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");
				downloadIntent.putStringArrayListExtra("com.ralmevel.lacrimapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				// The foreground notification is shown before the downloader starts and the key is
				// marked pending after it; together these match the single decrement made when the
				// result arrives.
				showForegroundNotification(getNotificationBuilder()
											   .setContentText("")
											   .build());
				startService(downloadIntent);

				addPendingDownload(key);

				return true;
			}
		}

		return false;
	}

	@Override
	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		} else {
			return "";
		}
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no key or message is available.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the not-found flag written by markNotFound and skips the selected file. The merge
	 * result arrives through the MERGE_AND_DELETE branches of the loader receiver.
	 */
	@Override
	public final void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			// Don't try to load "missing" cache files
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(currentFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);

				// Asks the loader to merge this cache into the current one and then delete the file.
				loadIntent.putExtra("com.ralmevel.lacrimapp.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	final void broadcastErrorMessage(String key, String msg) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.ERROR_MESSAGE", msg);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Same name: nothing happens. No file selected yet: switchCache merges the unnamed in-memory
	 * entries into the target's map. Otherwise: the current map is registered and saved under its
	 * own name, then switchCache runs without merging. With no current map, it switches without
	 * merging.
	 */
	@Override
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				boolean changed = true;

				if (filename.equals(currentFilename)) {
					changed = false;
				}

				if (changed) {
					if (currentFilename != null && currentFilename.length() > 0) {
						registerCache(currentFilename, currentCache);
						// Save the current cache before switching
						saveCache(currentFilename);
					} else {
						switchCache(filename, true);
						return;
					}
				} else {
					return;
				}
			}

			switchCache(filename, false);
		}
	}

	/**
	 * Null-tolerant because pendingDownloads is null whenever it is empty.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public final boolean requestDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a FileDownloader
	 * CANCELLED broadcast, which updates the state and counters.
	 */
	@Override
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItem.State state = currentCache.getItemState(key);

			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				final Intent serviceIntent = new Intent("com.ralmevel.lacrimapp.FileDownloader.action.CANCEL",
														null,
														getApplicationContext(),
														FileDownloader.class);
				serviceIntent.putExtra("com.ralmevel.lacrimapp.extra.FROM_URI", key);
				serviceIntent.putExtra("com.ralmevel.lacrimapp.extra.TIMESTAMP", System.currentTimeMillis());
				serviceIntent.putExtra("com.ralmevel.lacrimapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Returns true once the request is accepted, before the asynchronous delete finishes. Offline,
	 * or for an item not downloaded, it returns false. A file already missing just resets the flag
	 * and state. The callback acts on whatever map is current when it completes.
	 */
	@Override
	public final boolean deleteItem(final String key) {
		if (currentCache != null && key != null && key.length() > 0 && NetworkUtils.isOnline()
				&& currentCache.isDownloaded(key)) {
			final String path = currentCache.getFilePath(key);

			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean result) {
							if (result) {
								currentCache.setItemFlag(key, false);
								currentCache.setItemState(key, CacheItem.State.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
																	 path));
							}
						}
					}).execute(path);
				} else {
					currentCache.setItemFlag(key, false);
					currentCache.setItemState(key, CacheItem.State.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Without a current map the getters return CacheItem.empty(), false or "".
	 */
	@Override
	public final CacheItem getItem(String key) {
		return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String key) {
		return currentCache != null ? currentCache.contains(key) : false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		return currentCache != null ? currentCache.isDownloaded(key) : false;
	}

	@Override
	public final String getFilePath(String key) {
		return currentCache != null ? currentCache.getFilePath(key) : "";
	}

	@Override
	public final String getItemName(String key) {
		return currentCache != null ? currentCache.getItemName(key) : "";
	}

	/**
	 * Sent after a plain load becomes current or a merge load is applied.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralmevel.lacrimapp.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralmevel.lacrimapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
