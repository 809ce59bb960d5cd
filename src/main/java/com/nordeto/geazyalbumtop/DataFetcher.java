/*
 * Reads the title, artist, album and genre tags of an AudioItem's path on an AsyncTask background
 * thread and reports to a DataListener on the main thread. doInBackground returns a DataResult on
 * success, or null after fail records a message and code. onPostExecute uses that null to choose
 * onError over onResult, and a cancelled task reports code -2 through onCancelled instead.
 */
package com.nordeto.geazyalbumtop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;

/**
 * Reads the tags of a track in the background with {@link MediaMetadataRetriever}.
 */
public class DataFetcher extends AsyncTask<Void, Void, DataResult> {
	public interface DataListener {
		void onResult(DataResult result);

		/**
		 * @param code -1 the track can't be read, -2 the fetch was cancelled,
		 *             -3 the track's file was not found.
		 */
		void onError(String message, int code);
	}

	private final AudioItem item;
	private final DataListener listener;
	private String errorMessage;
	private int errorCode;

	public DataFetcher(AudioItem item, DataListener listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(Void... params) {
		String path = item.path;
		boolean remote = path != null && path.contains("://");
		if (path == null || (!remote && !new File(path).exists())) {
			return fail("Track not found: " + path, -3);
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (remote) {
				// Remote sources go through the overload that takes request headers, here an empty
				// map.
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// A track with no tags at all still succeeds, with trackInfo null rather than an
			// error.
			boolean none = title == null && artist == null && album == null && genre == null;
			return new DataResult(none ? null : new TrackInfo(title, artist, album, genre));
		} catch (RuntimeException e) {
			// Failures thrown by setDataSource or extractMetadata as runtime exceptions are
			// reported as code -1.
			return fail("Unable to read " + path + ": " + e.getMessage(), -1);
		} finally {
			// release runs on every path, including the fail returns; an exception from it is
			// ignored so that it cannot replace the result.
			try {
				retriever.release();
			} catch (Exception e) {
				// Nothing is left to free
			}
		}
	}

	/**
	 * Returns null so that doInBackground can return its result directly, leaving the message and
	 * code for onPostExecute.
	 */
	private DataResult fail(String message, int code) {
		errorMessage = message;
		errorCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(DataResult result) {
		if (result != null) {
			listener.onResult(result);
		} else {
			listener.onError(errorMessage, errorCode);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onError("Cancelled", -2);
	}
}
