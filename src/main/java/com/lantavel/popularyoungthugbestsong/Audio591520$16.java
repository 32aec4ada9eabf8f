package com.lantavel.popularyoungthugbestsong;

final class Audio591520$16 implements RemoteInfoTask.DownloadListener {
	final Audio591520 audio;
	final AudioItem item;
	
	Audio591520$16(final Audio591520 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	




	@Override
	public void onStatus(String title, int ermCode) {
		
		// Only codes -3 and -1 record the title; every other code is ignored.
		if ((ermCode == -3) || (ermCode == -1)) { 
			this.audio.lastBad7Html = title;
		}
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo info) {
		
		this.audio.respondToTrackInfoShoutcast(this.item, info);
		
	}
}
