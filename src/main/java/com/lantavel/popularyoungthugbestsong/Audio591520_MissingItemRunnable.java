/*
 * Closes dialog 3 on audio and shows a long unable_to_get_track_info toast; no track-info field
 * and no dialog 2 is touched.
 */
package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio591520_MissingItemRunnable implements Runnable {
	final Audio591520 audio;
	
	Audio591520_MissingItemRunnable(final Audio591520 audio) {
		super();
		this.audio = audio;
	}




	@Override
	public void run() {
		this.audio.removeDialog(3);
		Toast.makeText(
				this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
