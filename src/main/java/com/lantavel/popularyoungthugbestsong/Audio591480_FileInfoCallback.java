/*
 * Activity and item are captured at construction, and the lookup result may arrive null. The
 * fields come partly from the item (title, description) and partly from the result (artist, year,
 * album). They are pushed to the views before the dialog opens.
 */
package com.lantavel.popularyoungthugbestsong;

 /**
  * Fills the activity's track-info fields for the captured item, then shows dialog 2 in place of
  * dialog 3.
  */
 final class Audio591480_FileInfoCallback implements TrackInfoListener {
    final Audio591480 activity;
    final AudioItem item;

    Audio591480_FileInfoCallback(Audio591480 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        // The pending load is cleared right after dialog 3 closes, before any field is written.
        activity.clearTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, year and album instead of
        // nulls.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoYear = trackinfo.year;
            activity.trackInfoAlbum = trackinfo.album;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
        }
        // Stream info is always blanked on this path, because a TrackInfo carries none.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The message is prepared only after every field has been set.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here the state is reset after the fields and views are updated and just before
        // showDialog; the error runnable resets it before writing the fields.
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
