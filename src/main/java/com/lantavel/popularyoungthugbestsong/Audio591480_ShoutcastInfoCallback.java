package com.lantavel.popularyoungthugbestsong;

 /**
  * Forwards downloaded stream info for the captured item to the activity.
  */
 final class Audio591480_ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
    final  Audio591480 activity;
    final  AudioItem val$item;

     Audio591480_ShoutcastInfoCallback(Audio591480 audio591480, AudioItem audioitem) {
         activity = audio591480;
         val$item = audioitem;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo shoutcastinfo) {
         activity.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 (an unusable status page) record the stream. The plain dialog shows either way.
        if (i == -3 || i == -1)
        	activity.lastHtml = val$item.uri;
        activity.showTrackInfo(val$item, ShoutcastInfo.empty());
    }
}
