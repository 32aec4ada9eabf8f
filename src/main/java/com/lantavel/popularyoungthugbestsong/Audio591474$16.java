package com.lantavel.popularyoungthugbestsong;

final class Audio591474$16 implements RemoteInfoTask.DownloadListener {
	final Audio591474 audio;
	final AudioItem item;
	
	Audio591474$16(Audio591474 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public final void onDownloadError(String failedHtml, int statusCode) {
		// Only these two status codes (an unusable status page) record the stream. The plain dialog shows either way.
		if(statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfoDialog(item, ShoutcastInfo.empty());
	}
}
