package com.lantavel.popularyoungthugbestsong;

final class Audio591476_ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
    final Audio591476 outer;
    final AudioItem item;

    Audio591476_ShoutcastInfoCallback(final Audio591476 audio591476, final AudioItem audioItem) {
        this.outer = audio591476;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(final ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onDownloadError(final String s, final int n) {
        // Only codes -3 and -1 (an unusable status page) keep the stream in lastBadHtml. The plain
        // dialog shows either way.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = this.item.uri;
        }
        this.outer.showTrackInfo(this.item, ShoutcastInfo.empty());
    }
}
