/*
 * Posted when Audio590886 has no pending item for dialog 3: it closes that dialog and reports the
 * failure with a long toast.
 */
package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio590886_MissingItemRunnable
implements Runnable {
	final Audio590886 audio;

	Audio590886_MissingItemRunnable(Audio590886 audio) 
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and reports the failure. Track info fields are left unchanged.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
