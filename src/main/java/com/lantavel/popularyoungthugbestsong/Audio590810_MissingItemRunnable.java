package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio590810_MissingItemRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	Audio590810_MissingItemRunnable(final Audio590810 audio)
	{
		this.audio = audio;
	}

	final Audio590810 audio;
}
