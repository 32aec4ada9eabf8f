package com.lantavel.popularyoungthugbestsong;

final class Audio591474$16 implements RemoteInfoTask.DownloadListener {
	final Audio591474 audio;
	final AudioItem item;
	
	Audio591474$16(Audio591474 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public final void onFailed(String failedHtml, int statusCode) {
		// Only these two status codes keep the failed HTML. Any other failure is dropped.
		if(statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = failedHtml;
		}
	}
}
