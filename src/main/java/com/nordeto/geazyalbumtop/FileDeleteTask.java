package com.nordeto.geazyalbumtop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells its listener whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onFinished(boolean result);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onFinished(result);
		}
	}
}
