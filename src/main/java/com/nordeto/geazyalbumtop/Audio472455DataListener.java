/*
 * Callback for a data fetch on one audio item: a result goes with that item to
 * Audio472455.showTrackInfo, while an error message is stored on the activity only for codes -1
 * and -3.
 */
package com.nordeto.geazyalbumtop;

// passes the response for an audio item on to the activity
final class Audio472455DataListener implements DataFetcher.DataListener
{
    Audio472455DataListener(Audio472455 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DataResult response) {
        Audio472455.showTrackInfo(outer, item, response);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is ignored and leaves errorMessage unchanged.
        switch(code) {
        default:
            return;

        case -3:
        case -1:
            outer.errorMessage = message;
            break;
        }
    }

    final Audio472455 outer;
    final AudioItem item;
}
