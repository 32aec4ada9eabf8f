package com.lantavel.popularyoungthugbestsong;

final class Audio591476_TrackInfoErrorRunnable implements Runnable {
    final Audio591476 outer;
    final AudioItem item;

    Audio591476_TrackInfoErrorRunnable(final Audio591476 audio591476, final AudioItem audioItem) {
        this.outer = audio591476;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoLoading();
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        final Audio591476 outer = this.outer;
        final String trackInfoArtist = "";
        outer.trackInfoArtist = trackInfoArtist;
        this.outer.trackInfoAlbum = trackInfoArtist;
        this.outer.trackInfoYear = trackInfoArtist;
        this.outer.trackInfoShoutcast = trackInfoArtist;
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
