package com.nordeto.geazyalbumtop;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the files that the app keeps.
 */
final class StorageHelper {
	private StorageHelper() {
	}

	/**
	 * Returns whether the external storage is mounted and writable.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the text as UTF-8 to the stream and closes it.
	 */
	static void writeText(OutputStream out, String text) throws IOException {
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
