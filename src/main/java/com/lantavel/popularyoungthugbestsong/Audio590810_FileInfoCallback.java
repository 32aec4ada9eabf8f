/*
 * Receives the tags read for one Audio590810 playlist item. It closes dialog 3, clears the loading
 * marker, fills the screen's track-info fields from the item and the tags, refreshes the views and
 * opens dialog 2.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio590810_FileInfoCallback
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoLoading();
		// Title and description come from the item, not from the tags.
		audio.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so the previous track's values are not shown.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, whatever the info holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoState();
		// Dialog 3 is removed before dialog 2 is shown.
		audio.showDialog(2);
	}

	Audio590810_FileInfoCallback(final Audio590810 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio590810 audio;
	final AudioItem item;
}
