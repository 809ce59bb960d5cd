/*
 * Tests AudioCacheService through intents sent with its ServiceController and through the object
 * its LocalBinder returns, running the services it starts, FileDownloader among them, with
 * AlbumStart.runStartedServices. A loopback HTTP server serves one 40000-byte pattern on four
 * paths: a normal one, one that holds back its second half until secondHalf is released, one with
 * a text/html type and one answering 500. Local broadcasts are recorded into answers from the
 * start and reduced to the last part of their actions, so each test can assert their order. The
 * cache tests write to mounted external storage and to cache files in the app's files dir.
 */
package com.nordeto.geazyalbumtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service driven by its intents and its binder, with the services it
 * starts run in turn, downloading from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Refilled in setUp with a counting pattern, so bytes that land out of place fail
	 * assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[40000];
	private static final int HALF = AUDIO.length / 2;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One count: the slow handler waits on it, and either the test or tearDown releases it.
	 */
	private final CountDownLatch secondHalf = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private List<Intent> answers;

	@Before
	public void setUp() throws IOException {
		// The cast wraps every 256: i = 300 gives (byte) 300 = 44.
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		AlbumStart.forgetReceivers();
		// The downloads go under the external storage directory, which needs the state to read as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, 200, "audio/mpeg", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, 200, "audio/mpeg", true));
		server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html", false));
		server.createContext("/broken.mp3", exchange -> reply(exchange, 500, "text/plain", false));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Registered before the service is created, so no broadcast from its creation is missed.
		answers = AlbumStart.record(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = bind(controller);
	}

	@After
	public void tearDown() {
		// Frees a slow handler still waiting, so its thread returns now instead of after its
		// 10-second limit.
		secondHalf.countDown();
		server.stop(0);
	}

	/** Serves AUDIO; the slow one waits for the test before its second half. */
	private void reply(HttpExchange exchange, int code, String type, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Sends the full length up front even for the 500 answer, so the client knows the total;
		// progress max is checked against it.
		exchange.sendResponseHeaders(code, AUDIO.length);
		OutputStream body = exchange.getResponseBody();
		body.write(AUDIO, 0, HALF);
		// The flush pushes the first half to the client while the second is held back.
		body.flush();
		try {
			// If not released in 10 seconds the handler throws, which ends the exchange without
			// the second half.
			if (slow && !secondHalf.await(10, TimeUnit.SECONDS)) throw new IOException("not released");
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		body.write(AUDIO, HALF, AUDIO.length - HALF);
		exchange.close();
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		// onBind returns a LocalBinder, whose getService hands over the service object itself.
		return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	private void start(String action, String fromUri) {
		// Flags 0, start id 1.
		controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)).startCommand(0, 1);
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent answer : answers) {
			// Keeps only what follows the last dot, so an action ending in ".DOWNLOADED" is listed
			// as DOWNLOADED.
			actions.add(answer.getAction().substring(answer.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	private String download(String uri) {
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// Runs the downloader and any service it starts in turn before the path is asked for.
		AlbumStart.runStartedServices();
		return cache.getFilePath(uri);
	}

	@Test
	public void downloadLandsInCacheAndAutoplays() throws Exception {
		String uri = base + "/track.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay))
				.startCommand(0, 1);
		AlbumStart.runStartedServices();

		String path = cache.getFilePath(uri);
		assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isInCache(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
		assertEquals("[DOWNLOADING, DOWNLOADED]", actions().toString());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		// Local broadcasts don't go through the app context, so the first broadcast it records is
		// the autoplay PendingIntent being sent.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		answers.clear();
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[ALREADY_IN_CACHE]", actions().toString());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue("No download, no foreground", shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void progressIsShownAndCancelRemovesPartialFile() throws Exception {
		String uri = base + "/slow.mp3";
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// Taken off the queue rather than run, so the blocking download can run on its own thread
		// while this one polls.
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		// The server holds the second half back: wait until the first half shows as progress
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = null;
		// Polls for at most 500 rounds of 10 ms, idling the main looper so the posted notification
		// updates run, until progress reads HALF.
		for (int i = 0; i < 500 && (progress == null || progress.extras.getInt(Notification.EXTRA_PROGRESS) != HALF); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		}
		assertEquals(HALF, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		File partial = new File(cache.getFilePath(uri));
		// The first half is already on disk while the server holds back the rest.
		assertEquals(HALF, partial.length());

		cache.cancelDownload(uri);
		// The request that cancelDownload queued goes to the same downloader instance, start id 2,
		// while its worker is still inside onHandleIntent.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the second half lets the worker's blocked read return so it can act on the
		// cancel; join then waits for it to end.
		secondHalf.countDown();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(partial.exists());
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
		assertFalse(cache.isInCache(uri));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void refusedOrFailedDownloadEndsInError() {
		// Each case pairs a path with the text its error message must hold: the refused content
		// type or the status code.
		String[][] cases = { { "/page.mp3", "text/html" }, { "/broken.mp3", "500" } };
		for (String[] refused : cases) {
			answers.clear();
			String path = download(base + refused[0]);
			assertEquals(refused[0], CacheItem.Status.ERROR, cache.getItem(base + refused[0]).status);
			assertEquals(refused[0], "[ERROR]", actions().toString());
			String message = answers.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			assertTrue(message, message.contains(refused[1]));
			// Whatever reached disk is gone after the failure.
			assertFalse(new File(path).exists());
			assertTrue(shadowOf(controller.get()).isForegroundStopped());
		}
	}

	@Test
	public void deleteRemovesCachedFile() {
		String uri = base + "/track.mp3";
		String path = download(uri);
		assertTrue(new File(path).exists());
		answers.clear();
		// Only the main looper is idled, so the delete must complete without a started service.
		start(AudioCacheService.ACTION_DELETE, uri);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertFalse(cache.isInCache(uri));
		assertEquals("[DELETED]", actions().toString());
	}

	@Test
	public void cacheFileIsSavedAndLoadedBack() {
		String uri = base + "/track.mp3";
		cache.setCurrentFile("saved.cache");
		AlbumStart.runStartedServices();
		assertEquals("A missing file is the generic error", "[ERROR]", actions().toString());
		String path = download(uri);
		answers.clear();
		controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 2);
		AlbumStart.runStartedServices();
		assertEquals("[SAVED]", actions().toString());

		// Running services after destroy clears anything the destroyed service queued, so its
		// broadcasts come before answers is cleared.
		controller.destroy();
		AlbumStart.runStartedServices();
		// putCacheMap is static and outlives the destroyed service; clearing this name means
		// LOADED below has to come from the saved file.
		AudioCacheService.putCacheMap("saved.cache", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = bind(controller);
		answers.clear();
		controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache")).startCommand(0, 1);
		cache.setCurrentFile("saved.cache");
		AlbumStart.runStartedServices();
		assertEquals("[LOADED]", actions().toString());
		assertTrue(cache.isInCache(uri));
		assertEquals(path, cache.getFilePath(uri));
	}

	@Test
	public void loadAndMergeTakesOtherFileAndDeletesIt() throws Exception {
		String uri = base + "/track.mp3";
		String mine = download(uri);
		File theirs = new File(app.getFilesDir(), "theirs.mp3");
		Files.write(theirs.toPath(), AUDIO);
		// A hand-made map: the shared uri points at a different file, and a second uri exists only
		// here.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(uri, theirs.getPath());
		other.setCached(uri, true);
		other.setPath("http://127.0.0.1/other.mp3", "/other.mp3");
		other.setCached("http://127.0.0.1/other.mp3", true);
		other.write(app, "other.cache");
		answers.clear();

		// For the shared uri the other map's path wins and the file at our path is deleted, hence
		// DELETED before LOADED; the other cache file goes too.
		cache.loadAndMerge("other.cache");
		AlbumStart.runStartedServices();
		assertTrue(cache.isInCache("http://127.0.0.1/other.mp3"));
		assertEquals(theirs.getPath(), cache.getFilePath(uri));
		assertFalse("The file at the other path is deleted", new File(mine).exists());
		assertEquals("[DELETED, LOADED]", actions().toString());
		assertFalse(app.getFileStreamPath("other.cache").exists());

		// Loading the deleted name again queues no service.
		cache.loadAndMerge("other.cache");
		assertNull("Remembered as gone", shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() throws IOException {
		String uri = base + "/track.mp3";
		cache.setCurrentFile("first.cache");
		AlbumStart.runStartedServices();
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// The download was started under first.cache; switching before the services run checks
		// that its entry still goes to first.cache.
		cache.setCurrentFile("second.cache");
		answers.clear();
		AlbumStart.runStartedServices();

		AudioCacheMap first = AudioCacheMap.read(app, "first.cache");
		assertTrue(first.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
		assertTrue(actions().toString(), actions().contains("DOWNLOADED"));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}
}
