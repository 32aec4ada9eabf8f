package com.lantavel.popularyoungthugbestsong;

final class Audio590810$16
	implements RemoteInfoTask.RemoteInfoListener
{

	@Override
	public final void onInfoReceived(final ShoutcastInfo i)
	{
		this$0.showTrackInfo(item, i);
	}

	@Override
	public final void onInfoError(final String html, final int rc)
	{
		// Only return codes -1 and -3 keep the HTML; other codes drop it.
		if (rc == -1 || rc == -3)
		{
			this$0.lastHtml = html;
		}
	}

	Audio590810$16(final Audio590810 _pthis, final AudioItem paramAudioItem)
	{
		this$0 = _pthis;
		item = paramAudioItem;
	}

	final Audio590810 this$0;
	final AudioItem item;
}
