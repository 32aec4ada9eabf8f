package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio590810_MissingItemRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio590810_MissingItemRunnable(final Audio590810 _pthis)
	{
		this$0 = _pthis;
	}

	final Audio590810 this$0;
}
