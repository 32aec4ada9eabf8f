/*
 * Receives the outcome of a RemoteInfoTask download for one AudioItem and hands it to
 * audio.showTrackInfo. The track-info dialog therefore appears whether the download succeeds or
 * fails. Only certain errors also change lastBadHtml.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591476_ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
    final Audio591476 audio;
    final AudioItem item;

    Audio591476_ShoutcastInfoCallback(final Audio591476 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onDownloadError(final String html, final int code) {
        // Only codes -3 and -1 (an unusable status page) keep the stream in lastBadHtml. The plain
        // dialog shows either way.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = this.item.uri;
        }
        // Every error still calls showTrackInfo, with ShoutcastInfo.empty() rather than null.
        this.audio.showTrackInfo(this.item, ShoutcastInfo.empty());
    }
}
