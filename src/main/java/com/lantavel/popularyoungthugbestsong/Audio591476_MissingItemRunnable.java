/*
 * Closes the GETTING_TRACK_INFO dialog on audio and shows a long toast with
 * unable_to_get_track_info. It holds only the audio reference given to its constructor, which also
 * serves as the toast's context.
 */
package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio591476_MissingItemRunnable implements Runnable {
    final Audio591476 audio;

    Audio591476_MissingItemRunnable(final Audio591476 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // No track-info fields change and TRACK_INFO is not shown; the failure is reported only by
        // a toast.
        this.audio.removeDialog(Audio591476.GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
