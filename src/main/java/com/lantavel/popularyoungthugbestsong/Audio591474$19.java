package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

final class Audio591474$19 implements Runnable {
	final Audio591474 audio;
	
	Audio591474$19(Audio591474 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of the track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
