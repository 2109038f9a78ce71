/*
 * Runs playlist loading, expansion and saving as an IntentService, so LOAD, EXPAND and SAVE
 * requests are handled one at a time on a worker thread, while CANCEL is acted on at once in
 * onStartCommand on the main thread. Each step writes its status both to a volatile field and to
 * private shared preferences under "STATUS", so the static is… queries can read progress from
 * other components. The static currentPlaylist is set after a successful load or expand, and
 * EXPAND and SAVE work on it, so one of those (or setCurrentPlaylist) must come first. Outcomes go
 * out as local broadcasts whose actions start with ACTION_PREFIX.
 */
package com.ralmevel.lacrimapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results
// through local broadcasts.
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example
	 * ACTION_PREFIX+"action.LOAD".
	 */
	private static final String ACTION_PREFIX = getPrefix();

	// Current playlist
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; it mirrors the value last written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save and read from the main thread so a running load can be
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, by CANCEL; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	/**
	 * The string given to super names the worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1590443897_c4dc3af887_PlaylistManager");
	}

	/**
	 * The returned intent names this service explicitly and carries the filename extra read by the
	 * LOAD branch.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX+"action.LOAD",
				null, context, AudioplayerPlaylistManager.class);
		intent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME", filename);
		
		// Load the file even if it is stale
		intent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null for stale, missing, unreadable, cancelled or failed files. On cancel the status
	 * is left unchanged, normally LOADING; a loader failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before open so that CANCEL or onDestroy can mark this loader
		// cancelled while it reads.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before open, so the time spent opening is not counted in the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed open only records ERROR_LOADING; the next check then skips reading, so
				// null is returned.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86400000 and a file saved two days ago, age is
					// 172800000, larger than the limit, so STALE and null; a maxAgeMillisecs of 0
					// skips this check entirely.
					long age = now - loader.timestamp;
					// Too old, or saved in the future
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService hears of the playlist here, before the caller stores it in
					// currentPlaylist and broadcasts.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both catch paths fall through to here and return null with the status just set.
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralmevel.lacrimapp.Audioplayer_1590443897_c4dc3af887.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	/**
	 * Public so other classes can build action names that match the ones this service compares
	 * against.
	 */
	public static String getPrefix() {
		return "com.ralmevel.lacrimapp.Audioplayer_1590443897_c4dc3af887.PlaylistManager.";
	}

	/**
	 * Lets another component supply the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with an
	 * error broadcast, as does an IOException; only a completed save gives SAVED and
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if (playlistToSave != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is reused as the writer; while status is SAVING, onDestroy leaves it
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first because broadcastError and the not-loaded broadcast read status.name()
	 * afterwards.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ralmevel.lacrimapp.Audioplayer_1590443897_c4dc3af887.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the status before calling;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This and the next two checks read the persisted status rather than the field, so they work
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean answer = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			answer = true;
		}
		return answer;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean answer = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			answer = true;
		}
		return answer;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean answer = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			answer = true;
		}
		return answer;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Set here because onCreate runs before any onHandleIntent call, so every broadcast finds
		// it ready.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel the loading or expanding
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() ||
			loader.isWaiting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() ||
			 expander.isWaiting())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX+"action.LOAD").equals(action)) {
				// Written first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				// The filename of the playlist
				String filename = intent.getStringExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME");
				// Without the extra a file older than 86400000 ms (24 hours) counts as stale;
				// createLoadIntent passes 0 to skip that test.
				long maxAgeMillisecs = intent.getLongExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										86400000L);
				Playlist playlist = null;
				if (filename != null &&
				    !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over the load result; the expander checked here can be one
				// left from an earlier EXPAND on this instance.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells the receiver why nothing loaded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
				else {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.PLAYLIST_ID", 
										playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
			}
			else if ((ACTION_PREFIX+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist
				boolean saveAfterExpanding = false;
				
				Playlist playlist = null;
				String expandedPlaylistId = null;
				// Snapshot of the shared playlist; its id is reported in every later error for
				// this request.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null) {
					expandedPlaylistId = oldPlaylist.id;
					// The resource ids of the files, titles, descriptions and track types
					// arrays are passed in the intent
					int filesResId = intent.getIntExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it as
					// ERROR_SAVING.
					if (!"".equals(filename) &&
						intent.getBooleanExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					
					// A CANCEL that arrived earlier stops the request before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the old id and name, and the copies
								// below carry over description, image, author and category.
								expander = new Playlist.PlaylistExpander(
										oldPlaylist.id, 
										oldPlaylist.name);
									if (expander != null) {
										// Initialize the string arrays
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descrsResId);
										String[] trackTypes = resources.getStringArray(typesResId);
										// Preserve the properties of the old playlist
										expander.description = oldPlaylist.description;
										expander.imageUrl = oldPlaylist.imageUrl;
										expander.author = oldPlaylist.author;
										expander.category = oldPlaylist.category;
										// Expand the playlist
										playlist = 
											expander.expand(
											files,
											titles,
											descriptions, 
											trackTypes).build();
									}
							}
						}
					}

					// Checked after expand returns, since CANCEL can mark the expander while it
					// runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (playlist != null) {
						// Update the status
						setStatus(PlaylistStatus.EXPANDED);
						// Tell AudioService the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);
						// Tell the receiver the playlist was expanded
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Runs on the same worker thread after the broadcast, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					// No current playlist to expand, so the error broadcast carries only the
					// status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				// savePlaylist sets SAVING again and reports its own result.
				savePlaylist(playlistToSave, intent.getStringExtra("com.ralmevel.lacrimapp.PlaylistManager.extra.FILENAME"));
			}
			else if ((ACTION_PREFIX+"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before the intent is queued, so
		// CANCEL reaches a running request without waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX+"action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The base class queues the intent for onHandleIntent, so CANCEL is queued as well; that
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
