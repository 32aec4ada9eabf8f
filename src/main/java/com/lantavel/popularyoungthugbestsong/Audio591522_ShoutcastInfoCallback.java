/*
 * RemoteInfoTask listener tied to one audio and item. Both outcomes call audio.showTrackInfo: with
 * the download on success and with ShoutcastInfo.empty() on error.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591522_ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
    final Audio591522 audio;

    final AudioItem item;

    Audio591522_ShoutcastInfoCallback(Audio591522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(ShoutcastInfo result) {
        // The result is handed on unchanged, together with the captured item.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String html, int status) {
        // Only these two statuses (an unusable status page) record the stream. The plain dialog shows either way.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
