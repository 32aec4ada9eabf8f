package com.lantavel.popularyoungthugbestsong;

final class Audio591474$18 implements Runnable {
	final Audio591474 audio;
	final AudioItem item;
	
	Audio591474$18(Audio591474 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback that shows only the item's title and description. Artist, album, year and
		// stream info are cleared.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
