/*
 * Applies a track-info result for one AudioItem to audio. It closes DIALOG_GETTING_TRACK_INFO,
 * writes the info fields from the item and the result, refreshes the views and opens
 * DIALOG_TRACK_INFO.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591522_FileInfoCallback implements TrackInfoListener {
    final Audio591522 audio;

    final AudioItem item;

    Audio591522_FileInfoCallback(Audio591522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Fields are filled before updateTrackInfoViews so the views show this item's values.
        audio.removeDialog(Audio591522.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoLoading();
        audio.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, never null, and the dialog
        // still opens.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // State is reset after the views are refreshed and before the dialog opens.
        audio.resetTrackInfoState();
        audio.showDialog(Audio591522.DIALOG_TRACK_INFO);
    }
}
