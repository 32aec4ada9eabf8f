package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio591476_MissingItemRunnable implements Runnable {
    final Audio591476 outer;

    Audio591476_MissingItemRunnable(final Audio591476 audio591476) {
        this.outer = audio591476;
    }

    @Override
    public final void run() {
        // No track-info fields change and dialog 2 is not shown; the failure is reported only by a
        // toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
