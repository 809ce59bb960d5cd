/*
 * Runs when track info does not arrive in time: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.nordeto.geazyalbumtop;

import android.widget.Toast;

final class Audio472461TrackInfoTimeout implements Runnable {
    final Audio472461 activity;

    Audio472461TrackInfoTimeout(Audio472461 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
