/*
 * Ends the wait for track info when there is no item to show: dialog 3 closes and a long toast
 * reports the failure, while the track-info fields stay as they were.
 */
package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio590810_MissingItemRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio590810_MissingItemRunnable(final Audio590810 audio)
	{
		this.audio = audio;
	}

	final Audio590810 audio;
}
