package com.lantavel.popularyoungthugbestsong;

final class Audio591476$16 implements RemoteInfoTask.DownloadListener {
    final Audio591476 outer;
    final AudioItem item;

    Audio591476$16(final Audio591476 audio591476, final AudioItem audioItem) {
        this.outer = audio591476;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo shoutcastInfo) {
        Audio591476.access$3300(this.outer, this.item, shoutcastInfo);
    }

    @Override
    public final void onDownloadFailed(final String s, final int n) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; any other failure code
        // changes nothing.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = s;
        }
    }
}
