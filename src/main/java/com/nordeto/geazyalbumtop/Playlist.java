package com.nordeto.geazyalbumtop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its metadata and its tracks.
 */
public class Playlist {
	public final String id;
	public final String name;
	public String title;
	public String description;
	public String category;
	public String language;
	public final List<AudioItem> items = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a playlist from, and saves it to, a JSON file in the app's files dir.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Set to {@link LoaderState#CANCELLED} from another thread to cancel. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The time the playlist file was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when the file can't be read or isn't a playlist.
		 */
		public void open(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			boolean done = false;
			try {
				JSONObject json = new JSONObject(StorageHelper.readText(context.openFileInput(filename)));
				Playlist read = new Playlist(json.getString("id"), json.getString("name"));
				read.title = json.optString("title", null);
				read.description = json.optString("description", null);
				read.category = json.optString("category", null);
				read.language = json.optString("language", null);
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
							track.optString("path", null), track.optString("trackType", null));
					item.coverPath = track.optString("coverPath", null);
					read.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				playlist = read;
				done = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish(done ? LoaderState.DONE : LoaderState.FAILED);
			}
		}

		/**
		 * Returns the playlist that {@link #open} read.
		 */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist to the file, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			boolean done = false;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("language", playlist.language);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("path", item.path);
					track.put("coverPath", item.coverPath);
					track.put("trackType", item.trackType);
					tracks.put(track);
				}
				json.put("items", tracks);
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				StorageHelper.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), json.toString());
				done = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish(done ? LoaderState.DONE : LoaderState.FAILED);
			}
		}

		private boolean start() {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish(LoaderState end) {
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a new playlist from the string arrays that list an album's tracks.
	 */
	public static class PlaylistExpander {
		public String title;
		public String description;
		public String category;
		public String language;
		private final Playlist playlist;
		private volatile boolean running;
		private volatile boolean expanded;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			this.playlist = new Playlist(id, name);
		}

		/**
		 * Turns the arrays, one entry a track, into the playlist's items.
		 * Stops early once {@link #cancel} has been called.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.language = language;
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			running = false;
			expanded = true;
			return this;
		}

		/**
		 * Returns the new playlist, or {@code null} once cancelled.
		 */
		public Playlist build() {
			return cancelled ? null : playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !expanded && !cancelled;
		}
	}
}
