package com.lantavel.popularyoungthugbestsong;

final class Audio590810_ShoutcastInfoCallback
	implements RemoteInfoTask.DownloadListener
{

	@Override
	public final void onDownloadComplete(final ShoutcastInfo i)
	{
		this$0.showTrackInfo(item, i);
	}

	@Override
	public final void onDownloadError(final String html, final int rc)
	{
		// Only return codes -1 and -3 (an unusable status page) record the stream, so it is not
		// fetched again. The plain dialog shows either way.
		if (rc == -1 || rc == -3)
		{
			this$0.lastHtml = item.uri;
		}
		this$0.showTrackInfo(item, ShoutcastInfo.empty());
	}

	Audio590810_ShoutcastInfoCallback(final Audio590810 _pthis, final AudioItem paramAudioItem)
	{
		this$0 = _pthis;
		item = paramAudioItem;
	}

	final Audio590810 this$0;
	final AudioItem item;
}
