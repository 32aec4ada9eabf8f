package com.lantavel.popularyoungthugbestsong;

final class Audio591476$17 implements TrackInfoListener {
    final Audio591476 outer;
    final AudioItem item;

    Audio591476$17(final Audio591476 audio591476, final AudioItem audioItem) {
        this.outer = audio591476;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio591476.access$5300(this.outer);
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
        Audio591476.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio591476.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
