package com.lantavel.popularyoungthugbestsong;

final class Audio591522$16 implements ShoutcastInfoDownloader.DownloadListener {
    final Audio591522 audio;

    final AudioItem item;

    Audio591522$16(Audio591522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status) {
        // Only these two statuses keep the returned HTML; other errors are ignored.
        if (status == -3 || status == -1) {
            audio.lastBad7Html = html;
        }
    }
}
