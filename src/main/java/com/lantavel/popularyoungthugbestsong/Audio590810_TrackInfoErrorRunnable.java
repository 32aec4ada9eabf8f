/*
 * Fallback for Audio590810 when a track's info cannot be read. It closes dialog 3 and clears the
 * loading and fetch state. It then opens dialog 2 with only the item's title and description, and
 * every other field blanked.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio590810_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoLoading();
		// Here the state is reset before any field is set.
		audio.resetTrackInfoState();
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

	Audio590810_TrackInfoErrorRunnable(final Audio590810 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio590810 audio;
	final AudioItem item;
}
