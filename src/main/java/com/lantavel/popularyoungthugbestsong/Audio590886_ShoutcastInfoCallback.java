/*
 * Passes the outcome of Audio590886's stream status fetch to showTrackInfo: the info on success,
 * ShoutcastInfo.empty() on error, so both paths end in the same dialog.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio590886_ShoutcastInfoCallback
implements RemoteInfoTask.DownloadListener {
	final Audio590886 audio;
	final AudioItem item;

	Audio590886_ShoutcastInfoCallback(Audio590886 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final ShoutcastInfo info) {
		 audio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String message, int error) {
		// Only error codes -3 and -1 (an unusable status page) keep the stream in lastBadHtml. The plain dialog shows either way.
		if (error == -3 || error == -1) {
			// Other codes leave lastBadHtml as it was.
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
