/*
 * Joins three asynchronous sources into one screen: the bound cache service, reached through
 * AudioCacheApi, the playlist manager's local broadcasts, and an ItemRequest for track info. The
 * playlist is loaded from onCreate; when that fails, the built-in playlist is expanded from
 * resources instead. Once a playlist is present its own cache file is selected, which needs both
 * the binding and the playlist, whichever of the two arrives second. Track info is gathered in
 * shared fields that nested listener classes set, and shown through two managed dialogs: 3 is the
 * progress dialog and 2 the result, while a time-out races the response.
 */
package com.ralmevel.lacrimapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher: the tracks of the current playlist with their cache state. A tap downloads,
 * cancels or plays a track; a long press shows its track info.
 */
public class AudioplayerActivity extends AppCompatActivity {
	/**
	 * The same file name is used for loading the playlist and for saving the expanded built-in
	 * one.
	 */
	static final String PLAYLIST_FILE = "playlist";
	private static final String EXTRA = "com.ralmevel.lacrimapp.PlaylistManager.extra.";
	/**
	 * The receiver compares complete action strings built from this prefix.
	 */
	private static final String BROADCAST = AudioplayerPlaylistManager.getPrefix() + "broadcast.";
	/**
	 * After 5000 ms without an answer, dialog 2 is shown without track info.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000L;

	// Read and written by the track info listeners
	String requestErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	boolean trackInfoShown;

	/**
	 * Composed by composeInfoText and read when dialog 2 is created. Starts empty.
	 */
	private String infoText = "";
	/**
	 * The main looper's handler, so the time-out and the failure toast run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null when no time-out is pending.
	 */
	private Runnable trackInfoTimeout;
	/**
	 * The request in flight, or null. It is cancelled on a result, on a time-out and in onDestroy.
	 */
	private ItemRequest itemRequest;
	/**
	 * Null until the service connects and again after it disconnects; every use checks for null.
	 */
	AudioCacheApi cache;
	/**
	 * Null until a playlist broadcast arrives, and while it is null the list shows no rows.
	 */
	Playlist playlist;
	RecyclerView list;
	final TrackAdapter adapter = new TrackAdapter();

	final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose service implements AudioCacheApi.
			cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
			// Covers the case where the playlist arrived before the binding.
			selectCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				// The PLAYLIST_EXPANDED broadcast that follows brings the built-in playlist in
				// through the next branch.
				expandBuiltInPlaylist();
			} else if ((BROADCAST + "PLAYLIST_LOADED").equals(action) ||
					(BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
				// Taken from the manager's current playlist, not from the intent.
				playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
				selectCache();
			}
			// Every other broadcast is a change of the cache: the rows follow it.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer);
		list = findViewById(R.id.list);
		list.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction("com.ralmevel.lacrimapp.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.ralmevel.lacrimapp.AudioCache.broadcast.LOADED");
		// The broadcasts shown in these files add CATEGORY_DEFAULT, and an intent matches a filter
		// only when the filter has all of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so none of its results can be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		// The load reports back only through the broadcasts registered above.
		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new layout manager takes up the grid setting, which may have changed in the settings.
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
	}

	@Override
	protected void onDestroy() {
		// The pending time-out and the request are stopped before anything else, so neither calls
		// back into this destroyed activity.
		removeTrackInfoTimeout();
		cancelItemRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.settings).setIntent(new Intent(this, SettingsActivity.class));
		return true;
	}

	void expandBuiltInPlaylist() {
		// A new playlist with the built-in id and name is made current before the expansion fills
		// in its tracks from the four resource arrays.
		AudioplayerPlaylistManager.setCurrentPlaylist(
				new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
		Intent intent = new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND",
				null, this, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		// The expanded playlist is to be saved under the same file the load in onCreate reads.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	// Each playlist keeps its cache in a file of its own.
	void selectCache() {
		// Called from both the service connection and the playlist broadcasts; it does nothing
		// until both are present.
		if (cache != null && playlist != null) {
			// For example, a playlist with id "abc" uses the cache file "abc.cache".
			cache.selectCache(playlist.id + ".cache");
		}
	}

	CacheItem.State stateOf(AudioItem item) {
		// Without a binding, every row shows READY.
		return cache != null ? cache.getItem(item.url).state : CacheItem.State.READY;
	}

	void onTrackTapped(AudioItem item) {
		if (cache == null) {
			return;
		}
		CacheItem.State state = stateOf(item);
		// The downloaded flag is checked before the state, so a flagged item plays whatever its
		// state is.
		if (cache.isDownloaded(item.url)) {
			Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
			play.putExtra(AudioService.EXTRA_PATH, cache.getFilePath(item.url));
			play.putExtra(AudioService.EXTRA_TITLE, item.title);
			startService(play);
		} else if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
			cache.cancelDownload(item.url);
		} else {
			cache.requestDownload(item.url);
		}
	}

	/**
	 * Without network only the failure toast shows. Otherwise dialog 3 shows until the track info
	 * arrives or the time-out shows dialog 2 without it.
	 */
	void requestTrackInfo(AudioItem item) {
		if (!NetworkUtils.isOnline()) {
			handler.post(new TrackInfoFailure(this));
			return;
		}
		// Drops an error from an earlier request so that it is not shown for this track.
		requestErrorMessage = null;
		showDialog(3);
		// The time-out is posted before the request starts, so a quick response can still remove
		// it.
		trackInfoTimeout = new TrackInfoTimeout(this, item);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		itemRequest = new ItemRequest(item.url, new TrackInfoRequestListener(this, item));
		itemRequest.start();
	}

	private void onItemResponse(AudioItem item, ItemResponse response) {
		TrackInfo info = TrackInfo.fromId3v1(response.data, getResources().getStringArray(R.array.id3v1_genres));
		// A response goes through the same dialog listener code as any other track info.
		new TrackInfoDialogListener(this, item).onTrackInfo(info);
	}

	// One line per field that has a value, then the kept error message
	private void composeInfoText() {
		// Labels are used by position in the order artist, album, genre, comment, url, so the
		// array needs at least five entries.
		String[] labels = getResources().getStringArray(R.array.track_info_labels);
		String[] values = { infoArtist, infoAlbum, infoGenre, infoComment, infoUrl };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; ++i) {
			// Null and empty values are skipped. For example, artist "X", an empty album and url
			// "u" give "L0: X\nL4: u", where L0 and L4 are the first and fifth labels.
			if (values[i] != null && values[i].length() > 0) {
				text.append(labels[i]).append(": ").append(values[i]).append('\n');
			}
		}
		if (requestErrorMessage != null) {
			text.append(requestErrorMessage);
		}
		// trim drops the final newline when there is no error message; the text is empty when
		// nothing is set.
		infoText = text.toString().trim();
	}

	private void removeTrackInfoTimeout() {
		if (trackInfoTimeout != null) {
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}

	private void cancelItemRequest() {
		if (itemRequest != null) {
			itemRequest.cancel();
			itemRequest = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A managed dialog is created once per id and reused until removeDialog. The result paths
		// call removeDialog(3) to dismiss the progress dialog.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			// The title and text are read here, at creation, so both must be set before
			// showDialog(2).
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					trackInfoShown = false;
					// Built anew for each showing, with the fields of the track just asked about
					removeDialog(2);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * One instance is bound to one AudioItem, which it passes along with the response.
	 */
	static final class TrackInfoRequestListener implements ItemRequest.Listener {
		final AudioplayerActivity activity;
		final AudioItem audioItem;

		TrackInfoRequestListener(AudioplayerActivity activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResponse(ItemResponse response) {
			activity.onItemResponse(audioItem, response);
		}

		/**
		 * An error dismisses nothing. The time-out later shows dialog 2, and composeInfoText
		 * appends the kept message to its text.
		 */
		@Override
		public final void onError(String errorMessage, int errorCode) {
			// Keep the message only for these error codes
			if (errorCode == -3 || errorCode == -1) {
				// Other codes leave requestErrorMessage unchanged, so any earlier message stays.
				activity.requestErrorMessage = errorMessage;
			}
		}

	}

	static final class TrackInfoDialogListener implements TrackInfoListener {
		final AudioplayerActivity activity;
		final AudioItem audioItem;

		TrackInfoDialogListener(AudioplayerActivity activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		// Shows the track info dialog once the track info has been received
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			// The time-out is removed so it cannot show dialog 2 a second time for this request.
			activity.removeTrackInfoTimeout();
			activity.infoTitle = audioItem.title;
			// A null trackInfo still shows the dialog. The fields are emptied so values from an
			// earlier track never remain.
			if (trackInfo != null) {
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoGenre = trackInfo.genre;
			}
			else {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoGenre = "";
			}
			// The comment field is always emptied, and the url is always the track's own.
			activity.infoComment = "";
			activity.infoUrl = audioItem.url;
			activity.composeInfoText();
			// Set before showDialog, which creates and prepares the dialog synchronously, so that code
			// already sees true.
			activity.trackInfoShown = true;
			// The request is over once its result is in, so it is cancelled and cleared.
			activity.cancelItemRequest();
			activity.showDialog(2);
		}

	}

	static final class TrackInfoTimeout implements Runnable {
		final AudioplayerActivity activity;
		final AudioItem audioItem;

		TrackInfoTimeout(AudioplayerActivity activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		// Shows the track info dialog without any received track info
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.removeTrackInfoTimeout();
			// The request is cancelled so that a late response does not show a second dialog.
			activity.cancelItemRequest();
			activity.infoTitle = audioItem.title;
			// Emptied so nothing from a previous track appears in the dialog.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoUrl = audioItem.url;
			activity.composeInfoText();
			// Set before showDialog, which creates and prepares the dialog synchronously, so that code
			// already sees true.
			activity.trackInfoShown = true;
			activity.showDialog(2);
		}
	}

	// The request failed
	static final class TrackInfoFailure implements Runnable {
		final AudioplayerActivity activity;

		TrackInfoFailure(AudioplayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed so it does not stay open after the failure.
			activity.removeDialog(3);
			// Reached when the device is offline, in which case no request was started.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public int getItemCount() {
			// Zero rows until a playlist is present.
			return playlist != null ? playlist.tracks.size() : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = getLayoutInflater().inflate(R.layout.track_row, parent, false);
			// Listeners are set once for each row view; the row's tag tells which item it shows
			// now.
			row.setOnClickListener(this);
			row.setOnLongClickListener(this);
			return new RecyclerView.ViewHolder(row) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AudioItem item = playlist.tracks.get(position);
			// The tag is reset on every bind, so a tap on a recycled row acts on the item the row
			// now shows.
			holder.itemView.setTag(item);
			((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
			((TextView) holder.itemView.findViewById(R.id.state)).setText(
					getResources().getStringArray(R.array.cache_states)[stateOf(item).ordinal()]);
		}

		@Override
		public void onClick(View row) {
			onTrackTapped((AudioItem) row.getTag());
		}

		@Override
		public boolean onLongClick(View row) {
			requestTrackInfo((AudioItem) row.getTag());
			// Returning true consumes the long press, so no tap follows it.
			return true;
		}
	}
}
