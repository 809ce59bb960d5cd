/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast when
 * track info is not received in time.
 */
package com.nordeto.geazyalbumtop;

import android.widget.Toast;

final class Audio472459TrackInfoTimeout implements Runnable {
    final Audio472459 outer;

    Audio472459TrackInfoTimeout(final Audio472459 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
