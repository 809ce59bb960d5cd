/*
 * Downloads FROM_URI into TO_PATH on the IntentService worker thread, one request at a time. Each
 * request gets a DOWNLOADING broadcast, a PROGRESS broadcast per chunk, then DOWNLOADED, CANCELLED
 * or ERROR, each carrying a copy of the request's extras. Cancels are recorded in onStartCommand,
 * which runs on the main thread even while a download holds the worker, as a cancel time per
 * source URI in cancelTimes. The download loop polls isCancelled between chunks. A request counts
 * as cancelled when its TIMESTAMP is not after its URI's latest cancel time, so a request sent
 * after the cancel still runs.
 */
package com.nordeto.geazyalbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file, one request at a time, telling how it goes with broadcasts
 * that carry the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.nordeto.geazyalbumtop.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.nordeto.geazyalbumtop.FileDownloader.broadcast.";

	/** The time of the latest cancel of each source URI: requests made before it are cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel has to reach the download that onHandleIntent is running
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromUri != null) {
				// A cancel without TIMESTAMP uses the current time, so it covers every request for
				// that URI stamped up to now.
				cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// super.onStartCommand still queues the cancel intent, so it arrives here and is ignored;
		// its work was done when it was started.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			InputStream in = connection.getInputStream();
			try {
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nordeto.geazyalbumtop.extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String mimeType : unacceptable) {
						// Matching is by prefix, so an entry text/ rejects text/html;
						// charset=utf-8; the check comes before the output file is opened, so a
						// rejected type leaves TO_PATH untouched.
						if (type.startsWith(mimeType)) {
							sendError(intent, "Unacceptable content type " + type + " from " + fromUri);
							return;
						}
					}
				}
				// getContentLength gives -1 when the server sends no length, and that -1 is passed
				// on as TOTAL_BYTES.
				long total = connection.getContentLength();
				send(answer(intent, "DOWNLOADING"));
				// Checked once before the first read, so a cancel already recorded skips the loop
				// and the empty file just created is deleted.
				boolean cancelled = isCancelled(intent);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[16384];
					long done = 0;
					int count;
					// The flag is tested before each read, so a cancel takes effect after at most
					// one more 16 KB chunk and one more PROGRESS broadcast.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						send(answer(intent, "PROGRESS")
								.putExtra("com.nordeto.geazyalbumtop.extra.PROGRESS_BYTES", done)
								.putExtra("com.nordeto.geazyalbumtop.extra.TOTAL_BYTES", total));
						cancelled = isCancelled(intent);
					}
				} finally {
					out.close();
				}
				if (cancelled) {
					// A partly written file is deleted, not kept truncated.
					file.delete();
					send(answer(intent, "CANCELLED"));
				} else {
					send(answer(intent, "DOWNLOADED"));
				}
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			// Any failure, including a malformed URI, deletes whatever was written and reports
			// e.toString() as the message.
			file.delete();
			sendError(intent, e.toString());
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// Example: a cancel recorded at 1000 cancels requests stamped 1000 or 900 but not one
		// stamped 1001; a request lacking TIMESTAMP counts as 0 and is cancelled by any cancel of
		// its URI.
		return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
	}

	private Intent answer(Intent request, String what) {
		Intent answer = new Intent(BROADCAST_PREFIX + what);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay extras go along
		answer.putExtras(request);
		return answer;
	}

	private void sendError(Intent request, String message) {
		send(answer(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}

	private void send(Intent answer) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
