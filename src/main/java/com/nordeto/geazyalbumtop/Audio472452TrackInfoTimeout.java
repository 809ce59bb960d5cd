/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.nordeto.geazyalbumtop;

import android.widget.Toast;

final class Audio472452TrackInfoTimeout implements Runnable {
	final Audio472452 activity;

	Audio472452TrackInfoTimeout(Audio472452 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
