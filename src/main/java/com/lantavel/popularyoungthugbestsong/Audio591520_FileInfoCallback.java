/*
 * TrackInfoListener for one AudioItem that turns a track-info result into dialog 2 on audio.
 * Dialog 3 closes and the fields are written from the item and the result. Then the views are
 * refreshed and the state is reset just before the dialog opens.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591520_FileInfoCallback implements TrackInfoListener {
	final Audio591520 audio;
	final AudioItem item;
	
	Audio591520_FileInfoCallback(final Audio591520 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}


	@Override
	public void onTrackInfo(TrackInfo info) {
		
		// Removes dialog 3 and clears the pending fetch first, so a saved state does not restart
		// this request.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoLoading();
		
		this.audio.trackInfoTitle = this.item.title;
		// A null result blanks the fields so the dialog never shows values left over from an
		// earlier track.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always cleared, because this path has no Shoutcast data.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Runs only after every field is written, so the views read this item's values.
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// The reset comes after the fields and the view update here, whereas the error runnable
		// calls it before writing them.
		this.audio.resetTrackInfoState();
		this.audio.showDialog(2);
	}
}
