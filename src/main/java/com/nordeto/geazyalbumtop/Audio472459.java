/*
 * Shows one album's tracks as a list and, when a track is tapped, fetches and shows that track's
 * info. onCreate registers a local receiver, then asks the album's playlist manager service to
 * load the saved playlist. If the answer is "not loaded", the receiver sets a new current playlist
 * and asks the service to expand it from the album's resource arrays. If the answer is "loaded" or
 * "expanded", the receiver fills the list from the current playlist. A tap shows progress dialog
 * 3, posts a timeout and starts a fetch; the static helpers reach the private handler, timeout and
 * fetcher from outside an instance.
 */
package com.nordeto.geazyalbumtop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The screen of album 472459: its cover above the list of its tracks.
 */
public class Audio472459 extends ListActivity {
	private static final String PLAYLIST_FILENAME = "Audio472459_playlist.json";
	/**
	 * Extra keys are this fixed string plus a name such as "FILENAME", while action names come
	 * from getPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.nordeto.geazyalbumtop.PlaylistManager.extra.";
	/** How long a track's info may take, in milliseconds. */
	private static final long TRACK_INFO_TIMEOUT = 15000;

	String lastError;
	/**
	 * Read in this order by dialog 2; package-visible, so other classes in the package can fill
	 * them.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean infoReady;

	/**
	 * Created with the activity on the main thread, so the posted timeout also runs there.
	 */
	private final Handler handler = new Handler();
	private Runnable trackInfoTimeout;
	private DataFetcher dataFetcher;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String prefix = Audio472459_PlaylistManager.getPrefix();
			// Only the not-loaded answer takes this branch; loaded and expanded answers both just
			// rebuild the list.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// No saved playlist: build it from the album's arrays and save it
				Audio472459_PlaylistManager.setCurrentPlaylist(new Playlist("Audio472459", getTitle().toString()));
				Intent expand = new Intent(prefix + "action.EXPAND", null, Audio472459.this, Audio472459_PlaylistManager.class);
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio472459_files);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio472459_titles);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audio472459_descriptions);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audio472459_track_types);
				// Same file name as the load request in onCreate, so the expanded playlist is
				// saved where that request looks.
				expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				setListAdapter(new ArrayAdapter<AudioItem>(Audio472459.this, android.R.layout.simple_list_item_1,
						Audio472459_PlaylistManager.getCurrentPlaylist().items));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		String prefix = Audio472459_PlaylistManager.getPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load service starts, so its answer has a receiver to reach.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio472459_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistered first so no late answer sets an adapter on the destroyed screen; then the
		// timeout and any started fetch are stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		handler.removeCallbacks(trackInfoTimeout);
		if (dataFetcher != null) {
			dataFetcher.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		AudioItem item = (AudioItem) list.getItemAtPosition(position);
		showDialog(3);
		trackInfoTimeout = new Audio472459TrackInfoTimeout(this);
		// 15000 ms, so the timeout runs 15 seconds after the progress dialog appears unless it is
		// removed first.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
		dataFetcher = new DataFetcher(item, new Audio472459DataListener(this, item));
		dataFetcher.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2) {
			StringBuilder lines = new StringBuilder();
			// Joins the non-empty fields with newlines: infoTitle "A", infoArtist "" and infoAlbum
			// "B" give "A\nB"; all empty gives an empty message.
			for (String field : new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath }) {
				if (field != null && field.length() > 0) {
					lines.append(lines.length() > 0 ? "\n" : "").append(field);
				}
			}
			// showDialog builds this once and reuses it until it is removed, so it keeps the field
			// values from its first build.
			return new AlertDialog.Builder(this).setTitle("Track info").setMessage(lines).create();
		}
		return super.onCreateDialog(id);
	}

	/** The fetch answered: show the track's tags, or the item itself when it has none. */
	static void showTrackInfo(Audio472459 screen, AudioItem item, DataResult result) {
		if (result.trackInfo != null) {
			new Audio472459TrackInfoListener(screen, item).onTrackInfoReceived(result.trackInfo);
		} else {
			new Audio472459NoTrackInfo(screen, item).run();
		}
	}

	/** Discards dialog 2 so that it is built anew from the fields. */
	static void discardTrackInfoDialog(Audio472459 screen) {
		// removeDialog also dismisses the dialog if it is showing.
		screen.removeDialog(2);
	}

	/** Removes the pending timeout. */
	static void cancelTrackInfoTimeout(Audio472459 screen) {
		// Has no effect once the timeout has already run.
		screen.handler.removeCallbacks(screen.trackInfoTimeout);
	}

	/** Drops the finished fetch. */
	static void forgetDataFetcher(Audio472459 screen) {
		// With this null, onDestroy no longer cancels the fetch.
		screen.dataFetcher = null;
	}
}
