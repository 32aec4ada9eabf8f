/*
 * Runnable for one AudioItem that closes DIALOG_GETTING_TRACK_INFO, clears the pending load and
 * resets state. It then writes blank info fields around the item's title and description and opens
 * DIALOG_TRACK_INFO.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591522_TrackInfoErrorRunnable implements Runnable {
    final Audio591522 audio;

    final AudioItem item;

    Audio591522_TrackInfoErrorRunnable(Audio591522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same display as the track-info callback but with no track info, so only title and
     * description are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio591522.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoLoading();
        // The reset happens before the fields are written, unlike the track-info callback, which
        // resets after updateTrackInfoViews.
        audio.resetTrackInfoState();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio591522.DIALOG_TRACK_INFO);
    }
}
