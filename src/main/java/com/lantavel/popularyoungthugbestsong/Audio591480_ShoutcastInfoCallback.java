/*
 * RemoteInfoTask listener bound to one activity and item. Both outcomes end in
 * activity.showTrackInfo: on success with the downloaded info, on error with
 * ShoutcastInfo.empty().
 */
package com.lantavel.popularyoungthugbestsong;

 /**
  * Forwards downloaded stream info for the captured item to the activity.
  */
 final class Audio591480_ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
    final  Audio591480 activity;
    final  AudioItem item;

     Audio591480_ShoutcastInfoCallback(Audio591480 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo shoutcastinfo) {
         // The downloaded info is passed on unchanged, together with the item captured at
         // construction.
         activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        // Only codes -3 and -1 (an unusable status page) record the stream. The plain dialog shows either way.
        if (code == -3 || code == -1)
        	activity.lastBadHtml = item.uri;
        activity.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
