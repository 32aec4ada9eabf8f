/*
 * Fallback for Audio590886 when a track's info cannot be read. Dialog 3 closes and the loading
 * marker and fetch state clear. Then dialog 2 opens with the item's title and description.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio590886_TrackInfoErrorRunnable
implements Runnable {
	final Audio590886 audio;
	final AudioItem item;

	Audio590886_TrackInfoErrorRunnable(Audio590886 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fallback shows only the item's title and description and blanks every other track
		// info field before dialog 2 opens.
		audio.removeDialog(3);
		audio.clearTrackInfoLoading();
		audio.resetTrackInfoState();
		// Both clears above run before any field is set.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
