/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, chosen by the
 * intent action, and reports each outcome through local broadcasts. Progress is kept as a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can read it from any context without a service instance. The loaded or expanded playlist sits in
 * a static field that expansion and saving read and that loading and expansion replace. A cancel
 * intent is acted on in onStartCommand on the main thread, where it raises a flag and cancels the
 * active loader or expander; loading and expansion check these after their work to choose a
 * cancelled status.
 */
package com.ralmevel.lacrimapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmevel.lacrimapp.Playlist.PlaylistExpander;
import com.ralmevel.lacrimapp.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590443898_73dc9e1b59_PlaylistManager extends IntentService {
	/**
	 * Preference key under which the status enum name is stored.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.ralmevel.lacrimapp.Audioplayer_1590443898_73dc9e1b59.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ralmevel.lacrimapp.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * createLoadIntent puts 0 here, which turns off the age check in loadPlaylist; if the extra is
	 * absent, onHandleIntent falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PREFIX = "com.ralmevel.lacrimapp.Audioplayer_1590443898_73dc9e1b59.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the persisted status for this instance; sendErrorBroadcast reads it, so callers set
	 * the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist after this service
	 * instance stops.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Drops the last character of ACTION_PREFIX, its trailing dot, to name the shared preferences
	 * file.
	 */
	private static final String SHARED_PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only in onStartCommand, so once raised it stays true for this service instance.
	 */
	private volatile boolean cancelRequested;
	
	public Audioplayer_1590443898_73dc9e1b59_PlaylistManager() {
		super(Audioplayer_1590443898_73dc9e1b59_PlaylistManager.class.getSimpleName());
	}
	
	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		currentPlaylist = aCurrentPlaylist;
	}

	/**
	 * Persists with commit, which writes synchronously, so getStatus callers see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writePreference(PREF_STATUS, status);
	}
	
	private void writePreference(String aName, PlaylistStatus aValue) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if (preferences != null) {
			Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(aName, aValue.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = aContextWrapper.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS))  {
			String str = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = getStatus(aContextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = getStatus(aContextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = getStatus(aContextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check, since that check needs a
	 * positive limit.
	 */
	static Intent createLoadIntent(Context context, String aFilename) {
		Intent retval = new Intent(ACTION_LOAD
			, null
			, context
			, Audioplayer_1590443898_73dc9e1b59_PlaylistManager.class);
		
		retval.putExtra(EXTRA_FILENAME, aFilename);
		
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return retval;
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		if (aIntent == null) return;
		
		final String action = aIntent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = aIntent.getStringExtra(EXTRA_FILENAME);

			// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
			long maxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			Playlist aPlaylist = null;
			// Null and empty names both fail; only an empty name ends up in the error broadcast,
			// because sendErrorBroadcast omits null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			} else {
				aPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading, so a cancel that arrives mid-load wins
				// even over a loaded playlist; the expander check looks at any expander left from
				// an earlier expand in this instance.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (aPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);

				} else if (aPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is stored before broadcasting, so receivers that call
					// getCurrentPlaylist get it.
					setCurrentPlaylist(aPlaylist);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlistToExpand = currentPlaylist;
			Playlist expandedPlaylist = null;
			boolean saveAfterExpanding = false;
			String filename = null;
			
			String playlistId = null;
			
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			} else {
				playlistId = playlistToExpand.id;
				
				// A missing extra gives id 0, which getStringArray cannot resolve, so it throws
				// Resources.NotFoundException.
				int filesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = aIntent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel raised before expansion starts ends here without building anything.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] resFilenames = resources.getStringArray(filesResId);
							String[] resTitles = resources.getStringArray(titlesResId);
							String[] resDescriptions = resources.getStringArray(descriptionsResId);
							String[] resTrackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							
							// The four arrays go to expand, which runs before build returns the
							// expanded playlist.
							expandedPlaylist = expander.expand(resFilenames, resTitles, resDescriptions, resTrackTypes)
								.build();
							
						}
					}
				}
			}
			// A cancel during expand takes precedence over a null or built result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else {
				// AudioService is told before the broadcast goes out.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				setCurrentPlaylist(expandedPlaylist);
				
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// The save runs only after the expanded broadcast, so receivers see EXPANDED
				// before SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding && expandedPlaylist != null) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is held, savePlaylist reports ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			
			String filename = aIntent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, so every broadcast path can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		if (aIntent != null) {
			String action = aIntent.getAction();
			// Runs before the intent is queued, so it reaches a load or expansion already running
			// on the worker thread; the intent still goes to super and reaches onHandleIntent,
			// where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
				if (loader != null) {
					// Marks the loader cancelled by setting its state directly; loadPlaylist and
					// onHandleIntent read this through isCancelled.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(aIntent, aFlags, aStartId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, because savePlaylist puts its own loader in this
		// field for the save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
		Playlist result = null;
		
		this.loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the playlist
				// age.
				long currentTimestamp = System.currentTimeMillis();
				loader.open(this, aFilename);
				// Returns null; a failure is ERROR_LOADING, a cancel leaves the status to the caller.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return result;
				
				// Example: with a one-day limit of 86,400,000 ms and a stored timestamp 90,000,000
				// ms old, the age exceeds the limit and the result is STALE; a negative age,
				// meaning a timestamp in the future, is also STALE.
				long playlistAgeMillisecs = currentTimestamp - loader.timestamp;
				if (aMaxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > aMaxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				result = loader.readPlaylist(this);
				
				// Status is FRESH only after readPlaylist returns without throwing.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Every way of failing, whether a null playlist, a null or empty filename, or an IOException,
	 * ends in the single ERROR_SAVING path through savePerformed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savePerformed = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field with one that wraps the playlist, and onDestroy
			// then skips it because the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				savePerformed = true;
				
				sendSavedBroadcast(filename);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!savePerformed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void sendSavedBroadcast(String aFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status with every error; a null filename or playlist id is left out of the
	 * intent.
	 */
	private void sendErrorBroadcast(String aFilename, String aPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (aFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the action prefix used in intents and broadcasts 
	 * related to background loading, expanding and saving of playlists.
	 * @return the prefix of the actions of all intents/broadcasts related to 
	 * loading, expanding and saving playlists
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the playlist instance currently held by the PlaylistManager 
	 * service.
	 * @return the current playlist, or null if none has been set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
