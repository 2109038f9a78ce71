/*
 * Holds playlist metadata with an ordered track list, plus two one-shot workers that persist it or
 * build it while tracking progress in a shared state. Task owns that state, which starts at
 * WAITING; each operation moves it to RUNNING and then to DONE or FAILED through compare-and-set.
 * PlaylistLoader flattens a playlist to indexed keys such as url.0 and title.0 on save, and
 * rebuilds it from them in order on read, so open must run before readPlaylist. PlaylistExpander
 * must run expand before build returns anything.
 */
package com.ralmevel.lacrimapp;

import android.content.Context;

import com.ralmevel.lacrimapp.Playlist.PlaylistLoader.LoaderState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// A named list of tracks. PlaylistLoader keeps it in a properties file in the app's files,
// PlaylistExpander builds it from string arrays.
public class Playlist {
	public String id, name, description, imageUrl, author, category;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// The state of a loader or expander. The managers set CANCELLED from the main thread, so the
	// worker moves on only from the state it expects and never overwrites CANCELLED.
	static abstract class Task {
		/**
		 * The updater gives compare-and-set on the volatile field without wrapping it in an
		 * AtomicReference.
		 */
		private static final AtomicReferenceFieldUpdater<Task, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(Task.class, LoaderState.class, "state");

		public volatile LoaderState state = LoaderState.WAITING;

		boolean move(LoaderState from, LoaderState to) {
			// Returns false and changes nothing when the state is no longer from, for example
			// after a cancel.
			return STATE.compareAndSet(this, from, to);
		}

		public boolean isWaiting() {
			return state == LoaderState.WAITING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}

	public static class PlaylistLoader extends Task {
		public enum LoaderState { WAITING, RUNNING, DONE, FAILED, CANCELLED }

		// When the open file was saved
		public long timestamp;
		private final Playlist playlist;
		private final Properties file = new Properties();

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		// Reads the file and the time it was saved; FileNotFoundException when there is none
		public void open(Context context, String filename) throws IOException {
			// If the state is not WAITING, this move fails and the state is left alone, but the
			// file is still read.
			move(LoaderState.WAITING, LoaderState.RUNNING);
			try (InputStream in = context.openFileInput(filename)) {
				file.load(in);
				// A file without a timestamp passes null to parseLong, whose NumberFormatException
				// is an IllegalArgumentException and is wrapped below.
				timestamp = Long.parseLong(file.getProperty("timestamp"));
			} catch (IOException | IllegalArgumentException e) {
				move(LoaderState.RUNNING, LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(filename, e);
			}
		}

		// The playlist of the open file, or null when cancelled
		public Playlist readPlaylist(Context context) {
			Playlist read = new Playlist(file.getProperty("id"), file.getProperty("name"));
			read.description = file.getProperty("description");
			read.imageUrl = file.getProperty("imageUrl");
			read.author = file.getProperty("author");
			read.category = file.getProperty("category");
			// Tracks are read from index 0 up to the first index that has no url key, so a track
			// saved without a url ends the list there.
			for (int i = 0; file.containsKey("url." + i); i++) {
				if (isCancelled()) {
					return null;
				}
				read.tracks.add(new AudioItem(file.getProperty("url." + i), file.getProperty("title." + i),
						file.getProperty("description." + i), file.getProperty("trackType." + i)));
			}
			// After a cancel this move fails, so the state stays CANCELLED even though the
			// playlist is returned.
			move(LoaderState.RUNNING, LoaderState.DONE);
			return read;
		}

		// Writes the time of saving and the playlist
		public void save(Context context, String filename) throws IOException {
			move(LoaderState.WAITING, LoaderState.RUNNING);
			put("timestamp", String.valueOf(System.currentTimeMillis()));
			put("id", playlist.id);
			put("name", playlist.name);
			put("description", playlist.description);
			put("imageUrl", playlist.imageUrl);
			put("author", playlist.author);
			put("category", playlist.category);
			for (int i = 0; i < playlist.tracks.size(); i++) {
				AudioItem track = playlist.tracks.get(i);
				put("url." + i, track.url);
				put("title." + i, track.title);
				put("description." + i, track.description);
				put("trackType." + i, track.trackType);
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				file.store(out, null);
			} catch (IOException e) {
				move(LoaderState.RUNNING, LoaderState.FAILED);
				throw e;
			}
			move(LoaderState.RUNNING, LoaderState.DONE);
		}

		private void put(String key, String value) {
			// Null fields write no key at all, so getProperty gives them back as null when read.
			if (value != null) {
				file.setProperty(key, value);
			}
		}
	}

	public static class PlaylistExpander extends Task {
		// Copied into the playlist that build gives
		public String description, imageUrl, author, category;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		// One track per file from the same index of each array; arrays of unequal length fail
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only the first call does any work; later calls return this unchanged.
			if (move(LoaderState.WAITING, LoaderState.RUNNING)) {
				boolean match = titles.length == files.length && descriptions.length == files.length
						&& trackTypes.length == files.length;
				// isRunning is checked on every pass, so a cancel stops adding tracks partway
				// through; unequal arrays add no tracks.
				for (int i = 0; match && i < files.length && isRunning(); i++) {
					playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				}
				// After a cancel this move fails and the state stays CANCELLED, so build returns
				// null.
				move(LoaderState.RUNNING, match ? LoaderState.DONE : LoaderState.FAILED);
			}
			return this;
		}

		// The expanded playlist, or null when cancelled or failed
		public Playlist build() {
			if (state != LoaderState.DONE) {
				return null;
			}
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			return playlist;
		}

		public void cancel() {
			// A plain write rather than move, so it overrides any state, including DONE.
			state = LoaderState.CANCELLED;
		}
	}
}
