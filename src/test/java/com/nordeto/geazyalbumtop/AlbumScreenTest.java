/*
 * Runs each of the six album screens under Robolectric as a user would: start it, read the track
 * list, tap the first track and read the info dialog or the failure toast. Each test starts from a
 * fresh broadcast manager and runs AsyncTasks synchronously, and start() runs the services the
 * screen queues so their results reach it before the asserts. Track tags come from
 * ShadowMediaMetadataRetriever entries keyed by firstTrack, so that path must match the first
 * track of every screen's playlist.
 */
package com.nordeto.geazyalbumtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The six album screens as a person uses them: start, see the tracks, tap one for its info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
	/**
	 * The name pattern puts each screen's class in the test name, so a failure points at one
	 * screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio471013.class }, { Audio472452.class }, { Audio472455.class },
				{ Audio472457.class }, { Audio472459.class }, { Audio472461.class },
		});
	}

	/**
	 * Set once per run by the parameterized runner, one instance per screen class.
	 */
	private final Class<? extends ListActivity> screenClass;
	/**
	 * The path that the first track of this screen's playlist holds, rebuilt from the class's
	 * simple name so retriever entries can be keyed by it.
	 */
	private String firstTrack;

	public AlbumScreenTest(Class<? extends ListActivity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void runFetchesInPlace() {
		// Without this, receivers registered by earlier tests' screens would still get this test's
		// broadcasts.
		AlbumStart.forgetReceivers();
		// Makes AsyncTasks run in the thread that executes them, so a tap's fetch ends before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		firstTrack = "http://localhost:8080/" + screenClass.getSimpleName() + "/track1.mp3";
	}

	private ListActivity start() {
		ListActivity screen = Robolectric.buildActivity(screenClass).setup().get();
		// Robolectric only records started services; running them here lets their broadcasts fill
		// the list before start() returns.
		AlbumStart.runStartedServices();
		return screen;
	}

	private String tapFirstTrack(ListActivity screen) {
		screen.getListView().performItemClick(null, 0, 0);
		// Delivers whatever the tap posted to the main looper, including the dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Dialog id 3 is the one unreadableTrackEndsInToast finds showing while no answer has
		// come; after a good answer it must be gone.
		assertEquals(null, shadowOf(screen).getDialogById(3));
		assertEquals("Track info", shadowOf((AlertDialog) dialog).getTitle().toString());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void startListsTracksAndSavesThem() {
		ListAdapter tracks = start().getListAdapter();
		assertEquals(2, tracks.getCount());
		assertEquals("Track 1", tracks.getItem(0).toString());
		assertEquals("Track 2", tracks.getItem(1).toString());

		// The second start reads the playlist file that the first one saved
		String name = screenClass.getSimpleName();
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(name + "_playlist.json").exists());
		assertEquals(2, start().getListAdapter().getCount());
		// The preferences file name also carries the screen's simple name, so each screen keeps
		// its own status.
		assertEquals("FRESH", RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.nordeto.geazyalbumtop." + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
	}

	@Test
	public void trackInfoShowsTags() {
		ListActivity screen = start();
		// Added after start() but before the tap, which works only because the tags are read when
		// the track is tapped.
		ShadowMediaMetadataRetriever.addMetadata(firstTrack, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(firstTrack, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
		String info = tapFirstTrack(screen);
		assertTrue(info, info.contains("Some Artist"));
		assertTrue(info, info.contains("Some Album"));
	}

	@Test
	public void trackInfoWithoutTagsShowsTheTrack() {
		ListActivity screen = start();
		String info = tapFirstTrack(screen);
		// With no tags either the title or the path is accepted as a sign that the dialog names
		// the track.
		assertTrue(info, info.contains("Track 1") || info.contains(firstTrack));
		assertFalse(info, info.contains("Some Artist"));
	}

	@Test
	public void unreadableTrackEndsInToast() {
		ListActivity screen = start();
		// The retriever throws for this path, so the fetch never sends an answer and only the
		// timeout ends the wait.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstTrack), new IllegalArgumentException("unreadable"));
		screen.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		// No toast yet: the failure shows only once the timeout fires.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// No answer came: the timeout takes the progress dialog away
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(null, shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
