/*
 * Shows the TRACK_INFO dialog for the captured item with only its title and description filled.
 * Before that it closes GETTING_TRACK_INFO and clears the pending load and the track-info state on
 * audio.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591476_TrackInfoErrorRunnable implements Runnable {
    final Audio591476 audio;
    final AudioItem item;

    Audio591476_TrackInfoErrorRunnable(final Audio591476 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio591476.GETTING_TRACK_INFO);
        this.audio.clearTrackInfoLoading();
        this.audio.resetTrackInfoState();
        // The fields are written after resetTrackInfoState. updateTrackInfoViews runs only once
        // all six are set, so the views show this item's values.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio591476.TRACK_INFO);
    }
}
