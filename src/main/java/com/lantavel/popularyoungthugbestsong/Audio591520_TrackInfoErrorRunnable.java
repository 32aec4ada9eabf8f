/*
 * Runnable for one AudioItem that closes dialog 3, clears the pending load and resets state before
 * filling the fields. It then refreshes the views and opens dialog 2, so the dialog shows even
 * with nothing fetched.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591520_TrackInfoErrorRunnable implements Runnable {
	final Audio591520 audio;
	final AudioItem item;
	
	Audio591520_TrackInfoErrorRunnable(final Audio591520 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoLoading();
		this.audio.resetTrackInfoState();
		// Shows dialog 2 with only the item's own title and description; fetched fields are
		// blanked so nothing from an earlier track remains.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Runs after every field is set, so the views match this item.
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
