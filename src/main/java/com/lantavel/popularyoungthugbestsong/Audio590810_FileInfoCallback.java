package com.lantavel.popularyoungthugbestsong;

final class Audio590810_FileInfoCallback
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so the previous track's values are not shown.
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared here, whatever the info holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoState();
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.showDialog(2);
	}

	Audio590810_FileInfoCallback(final Audio590810 _pthis, final AudioItem paramAudioItem)
	{
		this$0 = _pthis;
		item = paramAudioItem;
	}

	final Audio590810 this$0;
	final AudioItem item;
}
