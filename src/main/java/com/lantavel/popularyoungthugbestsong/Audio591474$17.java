package com.lantavel.popularyoungthugbestsong;

final class Audio591474$17 implements TrackInfoListener {
	final Audio591474 audio;
	final AudioItem item;
	
	Audio591474$17(Audio591474 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info clears artist, album and year to empty strings, so the dialog never gets
		// nulls from this path.
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before the refresh and before the dialog is shown, so the dialog
		// shows them.
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoView();
		audio.showDialog(2);
	}
}
