/*
 * Closes DIALOG_GETTING_TRACK_INFO on audio and shows a long unable_to_get_track_info toast with
 * audio as its context; no info field changes.
 */
package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio591522_MissingItemRunnable implements Runnable {
    final Audio591522 audio;

    Audio591522_MissingItemRunnable(Audio591522 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio591522.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
