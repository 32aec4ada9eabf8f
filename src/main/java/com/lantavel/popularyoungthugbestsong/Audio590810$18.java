package com.lantavel.popularyoungthugbestsong;

final class Audio590810$18
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio590810.access$5300(this$0);
		Audio590810.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio590810.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio590810$18(final Audio590810 _pthis, final AudioItem paramAudioItem)
	{
		this$0 = _pthis;
		item = paramAudioItem;
	}

	final Audio590810 this$0;
	final AudioItem item;
}
