/*
 * Receives the tags read for one Audio590886 playlist item and turns them into the info dialog.
 * Dialog 3 closes and the loading marker clears. The track-info fields are filled, the views
 * refresh, and dialog 2 opens.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio590886_FileInfoCallback
implements TrackInfoListener {
	final Audio590886 audio;
	final AudioItem item;

	Audio590886_FileInfoCallback(Audio590886 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		 // A null info blanks artist, album and year so values from a previous item are not shown.
		 // Title and description always come from the item.
		 audio.removeDialog(3);
		 audio.clearTrackInfoLoading();
		 audio.trackInfoTitle = item.title;
		 if (info != null) {
			 audio.trackInfoArtist = info.artist;
			 audio.trackInfoAlbum = info.album;
			 audio.trackInfoYear = info.year;
		 } else {
			 audio.trackInfoArtist = "";
			 audio.trackInfoAlbum = "";
			 audio.trackInfoYear = "";
		 }
		 // Emptied on this path so no stream status from an earlier item remains.
		 audio.trackInfoShoutcast = "";
		 audio.trackInfoDescription = item.description;
		 audio.updateTrackInfoViews();
		 audio.showingTrackInfo = true;
		 audio.resetTrackInfoState();
		 audio.showDialog(2);
	}
}
