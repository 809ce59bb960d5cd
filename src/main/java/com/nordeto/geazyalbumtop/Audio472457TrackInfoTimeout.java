/*
 * Runnable for when track info takes too long: it closes dialog 3 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.nordeto.geazyalbumtop;

import android.widget.Toast;

final class Audio472457TrackInfoTimeout implements Runnable {
	final Audio472457 owner;
	
	Audio472457TrackInfoTimeout(Audio472457 activity) {
		owner = activity;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		// Display an error message to the user.
		Toast toast = Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
	
}
