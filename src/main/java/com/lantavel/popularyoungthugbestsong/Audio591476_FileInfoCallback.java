/*
 * Receives the tags read for one Audio591476 playlist item. It closes the GETTING_TRACK_INFO
 * dialog and clears the loading marker. It fills the screen's track-info fields from the item and
 * the tags, refreshes the views and opens the TRACK_INFO dialog.
 */
package com.lantavel.popularyoungthugbestsong;

final class Audio591476_FileInfoCallback implements TrackInfoListener {
    final Audio591476 audio;
    final AudioItem item;

    Audio591476_FileInfoCallback(final Audio591476 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(Audio591476.GETTING_TRACK_INFO);
        this.audio.clearTrackInfoLoading();
        // Every track-info field is assigned before the TRACK_INFO dialog is shown at the end.
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so an earlier item's tags do not remain on
        // screen.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared on this path, whether or not track info arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // The state reset comes after showingTrackInfo is set and just before the TRACK_INFO
        // dialog opens.
        this.audio.resetTrackInfoState();
        this.audio.showDialog(Audio591476.TRACK_INFO);
    }
}
