/*
 * Runs one set of scenarios against six IntentService playlist managers. Each parameter row
 * supplies the service class and method references to set and get its shared playlist, read its
 * stored status and test its status predicates. A test stores a playlist through the setter and
 * starts the service with an action intent whose name carries a per-album prefix. It then idles
 * the main looper so the queued broadcasts reach the list returned by AlbumStart.record. Finally
 * it checks those broadcasts, the stored status, the shared playlist and the files left in the
 * app's private storage.
 */
package com.nordeto.geazyalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The six playlist services, each driven by its own action strings and answering with its own broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use this one prefix for every manager, while action and broadcast names carry the
	 * album segment from the prefix field.
	 */
	private static final String EXTRA = "com.nordeto.geazyalbumtop.PlaylistManager.extra.";

	/**
	 * The test name is the row's album label, so a failure names the manager it came from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The slot order in each row must match the constructor parameters. Some rows put
		// getStatus, isLoading or isSaving where others put readStatus or the OrExpanding
		// variants. statusHelpersReadStoredStatus expects one truth table from every row, so
		// whatever sits in the loading and saving slots must count EXPANDING as true.
		return Arrays.asList(new Object[][] {
				{ "Audio471013", Audio471013_PlaylistManager.class,
						(Consumer<Playlist>) Audio471013_PlaylistManager::setSharedPlaylist,
						(Supplier<Playlist>) Audio471013_PlaylistManager::getSharedPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio471013_PlaylistManager::readStatus,
						(Predicate<ContextWrapper>) Audio471013_PlaylistManager::isExpanding,
						(Predicate<ContextWrapper>) Audio471013_PlaylistManager::isLoadingOrExpanding,
						(Predicate<ContextWrapper>) Audio471013_PlaylistManager::isSavingOrExpanding },
				{ "Audio472452", Audio472452_PlaylistManager.class,
						(Consumer<Playlist>) Audio472452_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472452_PlaylistManager::getCurrentPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio472452_PlaylistManager::readStatus,
						(Predicate<ContextWrapper>) Audio472452_PlaylistManager::isExpanding,
						(Predicate<ContextWrapper>) Audio472452_PlaylistManager::isLoading,
						(Predicate<ContextWrapper>) Audio472452_PlaylistManager::isSaving },
				{ "Audio472455", Audio472455_PlaylistManager.class,
						(Consumer<Playlist>) Audio472455_PlaylistManager::setPlaylist,
						(Supplier<Playlist>) Audio472455_PlaylistManager::getPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio472455_PlaylistManager::readStatus,
						(Predicate<ContextWrapper>) Audio472455_PlaylistManager::isExpanding,
						(Predicate<ContextWrapper>) Audio472455_PlaylistManager::isLoadingOrExpanding,
						(Predicate<ContextWrapper>) Audio472455_PlaylistManager::isSavingOrExpanding },
				{ "Audio472457", Audio472457_PlaylistManager.class,
						(Consumer<Playlist>) Audio472457_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472457_PlaylistManager::getCurrentPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio472457_PlaylistManager::readStatus,
						(Predicate<ContextWrapper>) Audio472457_PlaylistManager::isExpanding,
						(Predicate<ContextWrapper>) Audio472457_PlaylistManager::isLoadingOrExpanding,
						(Predicate<ContextWrapper>) Audio472457_PlaylistManager::isSavingOrExpanding },
				{ "Audio472459", Audio472459_PlaylistManager.class,
						(Consumer<Playlist>) Audio472459_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472459_PlaylistManager::getCurrentPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio472459_PlaylistManager::getStatus,
						(Predicate<ContextWrapper>) Audio472459_PlaylistManager::isExpanding,
						(Predicate<ContextWrapper>) Audio472459_PlaylistManager::isLoading,
						(Predicate<ContextWrapper>) Audio472459_PlaylistManager::isSaving },
				{ "Audio472461", Audio472461_PlaylistManager.class,
						(Consumer<Playlist>) Audio472461_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio472461_PlaylistManager::getCurrentPlaylist,
						(Function<ContextWrapper, PlaylistStatus>) Audio472461_PlaylistManager::readStatus,
						(Predicate<ContextWrapper>) Audio472461_PlaylistManager::isExpanding,
						(Predicate<ContextWrapper>) Audio472461_PlaylistManager::isLoading,
						(Predicate<ContextWrapper>) Audio472461_PlaylistManager::isSaving },
		});
	}

	/**
	 * The album label also names the resource arrays (lower-cased), the expanded playlist id and a
	 * path segment in the expected track URLs.
	 */
	private final String album;
	/**
	 * Ends with a dot, for example "com.nordeto.geazyalbumtop.Audio471013.PlaylistManager.", so
	 * action and broadcast names can be appended directly.
	 */
	private final String prefix;
	private final Class<? extends IntentService> manager;
	private final Consumer<Playlist> setShared;
	private final Supplier<Playlist> getShared;
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Predicate<ContextWrapper> expanding;
	private final Predicate<ContextWrapper> loading;
	private final Predicate<ContextWrapper> saving;
	private final Application app = RuntimeEnvironment.getApplication();

	public PlaylistManagerTest(String album, Class<? extends IntentService> manager, Consumer<Playlist> setShared,
			Supplier<Playlist> getShared, Function<ContextWrapper, PlaylistStatus> status,
			Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
		this.album = album;
		this.prefix = "com.nordeto.geazyalbumtop." + album + ".PlaylistManager.";
		this.manager = manager;
		this.setShared = setShared;
		this.getShared = getShared;
		this.status = status;
		this.expanding = expanding;
		this.loading = loading;
		this.saving = saving;
	}

	/**
	 * For example, action("SAVE", "saved.json") targets the manager class explicitly with action
	 * prefix + "action.SAVE". The FILENAME extra is added even when it is null, as for CANCEL.
	 */
	private Intent action(String name, String filename) {
		return new Intent(prefix + "action." + name, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Resource ids are looked up as "<album>_files" and similar, for example "audio471013_titles";
	 * getIdentifier gives 0 when such an array is absent. Every expansion writes to expanded.json
	 * and asks for a save afterwards.
	 */
	private Intent expandIntent() {
		String arrays = album.toLowerCase();
		return action("EXPAND", "expanded.json")
				.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(arrays + "_files", "array", app.getPackageName()))
				.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(arrays + "_titles", "array", app.getPackageName()))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(arrays + "_descriptions", "array", app.getPackageName()))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(arrays + "_track_types", "array", app.getPackageName()))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Recording must start before the service runs, or its broadcasts would be missed. The intent
	 * goes through the full create, handle and destroy cycle. Idling the main looper then delivers
	 * the broadcasts queued on it, so the list is filled when returned.
	 */
	private List<Intent> run(Intent intent) {
		List<Intent> answers = AlbumStart.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	/**
	 * A one-item playlist whose title, language and track path are checked again after a round
	 * trip through a file.
	 */
	private static Playlist album(String id) {
		Playlist playlist = new Playlist(id, "Album");
		playlist.title = "Title";
		playlist.language = "en";
		playlist.items.add(new AudioItem("One", "First", "http://localhost:8080/one.mp3", "audio/mpeg"));
		return playlist;
	}

	/**
	 * Exactly one broadcast must have arrived. Passing null skips the STATUS extra check for
	 * success broadcasts that are not checked for it.
	 */
	private void assertAnswer(List<Intent> answers, String broadcast, PlaylistStatus expected) {
		assertEquals(1, answers.size());
		assertEquals(prefix + "broadcast." + broadcast, answers.get(0).getAction());
		if (expected != null) {
			assertEquals(expected.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void savedPlaylistLoadsBack() {
		// The shared playlist must be set before SAVE, since the service writes whatever the
		// setter stored.
		setShared.accept(album("saved"));
		assertAnswer(run(action("SAVE", "saved.json")), "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, status.apply(app));

		// Clearing the shared playlist shows that the loaded values come from saved.json and not
		// from memory; status moves from SAVED to FRESH.
		setShared.accept(null);
		List<Intent> answers = run(action("LOAD", "saved.json"));
		assertAnswer(answers, "PLAYLIST_LOADED", null);
		assertEquals("saved", answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		Playlist loaded = getShared.get();
		assertEquals("Title", loaded.title);
		assertEquals("en", loaded.language);
		assertEquals("http://localhost:8080/one.mp3", loaded.items.get(0).path);
	}

	@Test
	public void playlistOlderThanMaxAgeIsStale() throws Exception {
		setShared.accept(album("old"));
		run(action("SAVE", "old.json"));
		// Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS given below, so the
		// load is refused as STALE.
		Thread.sleep(20);
		assertAnswer(run(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)),
				"PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void loadFailures() throws Exception {
		// A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND and also stores NOT_FOUND as
		// the status.
		assertAnswer(run(action("LOAD", "missing.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

		// An empty file name is answered on the ERROR broadcast, unlike the two file cases around
		// it.
		assertAnswer(run(action("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);

		// Writes truncated JSON into the app's private files; parsing it fails and answers
		// PLAYLIST_NOT_LOADED with ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\":".getBytes("UTF-8"));
		}
		assertAnswer(run(action("LOAD", "broken.json")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandsSharedPlaylistFromArraysAndSaves() {
		// Title and category set here must survive expansion, while the items come from the
		// album's resource arrays.
		Playlist source = new Playlist(album, "Album");
		source.title = "Title";
		source.category = "Pop";
		setShared.accept(source);
		List<Intent> answers = run(expandIntent());
		// SAVE_AFTER_EXPANDING yields two broadcasts in this order: PLAYLIST_EXPANDED, then
		// PLAYLIST_SAVED.
		assertEquals(2, answers.size());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
		assertEquals(album, answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());

		Playlist expanded = getShared.get();
		assertEquals("Title", expanded.title);
		assertEquals("Pop", expanded.category);
		assertEquals(2, expanded.items.size());
		assertEquals("Track 2", expanded.items.get(1).title);
		assertEquals("http://localhost:8080/" + album + "/track2.mp3", expanded.items.get(1).path);
		// Loading expanded.json back confirms the save really wrote the file.
		assertAnswer(run(action("LOAD", "expanded.json")), "PLAYLIST_LOADED", null);
	}

	@Test
	public void expandOrSaveWithoutPlaylistIsAnError() {
		// With no shared playlist, both EXPAND and SAVE answer on ERROR, each with its own status.
		setShared.accept(null);
		assertAnswer(run(expandIntent()), "ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertAnswer(run(action("SAVE", "none.json")), "ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelFromAnotherThreadStopsExpansion() throws Exception {
		setShared.accept(album("cancelled"));
		// The service is only created, not started, so the test can swap its context before
		// handling an intent.
		final IntentService service = Robolectric.buildIntentService(manager).create().get();
		final Intent cancel = action("CANCEL", null);
		// Cancel arrives, on another thread, while the service reads the arrays to expand
		final Resources resources = app.getResources();
		// Replaces the service's base context (the ContextWrapper field mBase) so the array reads
		// during expansion go through the Resources below.
		ReflectionHelpers.setField(service, "mBase", new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						// Each array read first delivers CANCEL through onStartCommand on a
						// separate thread with start id 2. Joining the thread ensures the cancel
						// has been handled before expansion continues, so the race happens at a
						// fixed point.
						Thread canceller = new Thread(() -> service.onStartCommand(cancel, 0, 2));
						canceller.start();
						try {
							canceller.join();
						} catch (InterruptedException e) {
							throw new AssertionError(e);
						}
						// The real array is returned, so only the cancel, and not missing data,
						// can stop expansion.
						return resources.getStringArray(id);
					}
				};
			}
		});
		List<Intent> answers = AlbumStart.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
		// onHandleIntent is called by reflection so the expansion runs on the test thread, where
		// the overridden context is in effect.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent()));
		shadowOf(Looper.getMainLooper()).idle();
		assertAnswer(answers, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		// The id comes from the shared playlist set above, and no expanded.json may be written
		// after a cancel.
		assertEquals("cancelled", answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertFalse(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void expandAfterCancelAnswersOnce() {
		setShared.accept(album("cancelled"));
		IntentService service = Robolectric.buildIntentService(manager).create().get();
		// Here CANCEL arrives before expansion starts; exactly one ERROR broadcast must still
		// follow, and the stored status must show the cancel.
		service.onStartCommand(action("CANCEL", null), 0, 1);
		List<Intent> answers = AlbumStart.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent()));
		shadowOf(Looper.getMainLooper()).idle();
		assertAnswer(answers, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
	}

	@Test
	public void statusHelpersReadStoredStatus() {
		// With nothing stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
		String[] stored = { "LOADING", "EXPANDING", "SAVING", "FRESH" };
		// Columns are expanding, loading and saving. For example, LOADING gives {false, true,
		// false}, and EXPANDING gives true in all three columns.
		boolean[][] expected = { { false, true, false }, { true, true, true }, { false, false, true }, { false, false, false } };
		for (int i = 0; i < stored.length; i++) {
			// The preferences name is the prefix without its trailing dot, and the status is
			// stored under "STATUS" as the enum name. commit writes synchronously, so the reads
			// below see the new value.
			app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
					.putString("STATUS", stored[i]).commit();
			// The stored name doubles as the assertion message, so a failure shows which status
			// broke.
			assertEquals(stored[i], status.apply(app).name());
			assertEquals(stored[i], expected[i][0], expanding.test(app));
			assertEquals(stored[i], expected[i][1], loading.test(app));
			assertEquals(stored[i], expected[i][2], saving.test(app));
		}
	}
}
