package com.lantavel.popularyoungthugbestsong;

final class Audio591476_FileInfoCallback implements TrackInfoListener {
    final Audio591476 outer;
    final AudioItem item;

    Audio591476_FileInfoCallback(final Audio591476 audio591476, final AudioItem audioItem) {
        this.outer = audio591476;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoLoading();
        // Every track-info field is assigned before showDialog(2) runs at the end.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            final Audio591476 outer = this.outer;
            final String trackInfoArtist = "";
            outer.trackInfoArtist = trackInfoArtist;
            this.outer.trackInfoAlbum = trackInfoArtist;
            this.outer.trackInfoYear = trackInfoArtist;
        }
        // Always cleared on this path, whether or not track info arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoState();
        this.outer.showDialog(2);
    }
}
