/*
 * Routes the result of Audio590810's stream status fetch to showTrackInfo for the item: the
 * downloaded info on success, the empty info on error.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio590810_ShoutcastInfoCallback
	implements RemoteInfoTask.DownloadListener
{

	@Override
	public final void onDownloadComplete(final ShoutcastInfo info)
	{
		// On success the info is passed on unchanged.
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(final String html, final int rc)
	{
		// Only return codes -1 and -3 (an unusable status page) record the stream, so it is not
		// fetched again. The plain dialog shows either way.
		if (rc == -1 || rc == -3)
		{
			// Other codes leave lastBadHtml as it was.
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	}

	Audio590810_ShoutcastInfoCallback(final Audio590810 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio590810 audio;
	final AudioItem item;
}
