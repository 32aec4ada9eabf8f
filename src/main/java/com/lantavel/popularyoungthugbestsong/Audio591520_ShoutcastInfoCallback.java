/*
 * Bridges a RemoteInfoTask download to audio.showTrackInfo for the captured item. Success passes
 * the downloaded info, and any error passes ShoutcastInfo.empty().
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591520_ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
	final Audio591520 audio;
	final AudioItem item;
	
	Audio591520_ShoutcastInfoCallback(final Audio591520 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	




	@Override
	public void onDownloadError(String html, int code) {
		
		// Only codes -3 and -1 (an unusable status page) record the stream. The plain dialog shows either way.
		if ((code == -3) || (code == -1)) { 
			this.audio.lastBadHtml = this.item.uri;
		}
		this.audio.showTrackInfo(this.item, ShoutcastInfo.empty());
	}

	@Override
	public void onDownloadComplete(ShoutcastInfo info) {
		
		// The info goes to showTrackInfo unchanged, with the item captured at construction.
		this.audio.showTrackInfo(this.item, info);
		
	}
}
