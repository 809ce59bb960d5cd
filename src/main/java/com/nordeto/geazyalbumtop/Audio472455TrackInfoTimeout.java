/*
 * Runnable for when track info does not arrive in time: it removes dialog 3 and shows a long
 * toast, leaving every info field unchanged.
 */
package com.nordeto.geazyalbumtop;

import android.widget.Toast;

final class Audio472455TrackInfoTimeout
    implements Runnable
{

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio472455TrackInfoTimeout(Audio472455 audio)
    {
        outer = audio;
    }

    final Audio472455 outer;
}
