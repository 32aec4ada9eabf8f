package com.lantavel.popularyoungthugbestsong;

final class Audio590810_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoLoading();
		this$0.resetTrackInfoState();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio590810_TrackInfoErrorRunnable(final Audio590810 _pthis, final AudioItem paramAudioItem)
	{
		this$0 = _pthis;
		item = paramAudioItem;
	}

	final Audio590810 this$0;
	final AudioItem item;
}
