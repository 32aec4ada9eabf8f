/*
 * Runnable capturing an activity and an item. It closes dialog 3, clears the pending load and
 * resets state, then writes the title and description with the other track-info fields blank.
 * Finally it refreshes the views and opens dialog 2.
 */
package com.lantavel.popularyoungthugbestsong;

 /**
  * Shows the track-info dialog for the captured item with artist, year, album and stream info all
  * empty.
  */
 final class Audio591480_TrackInfoErrorRunnable
    implements Runnable
{

     Audio591480_TrackInfoErrorRunnable(Audio591480 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoLoading();
        // Called here before the fields are filled, unlike the listener that receives real track
        // info.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed only after all six fields are set, so dialog 2 shows this item's
        // values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

     /**
      * Fixed at construction; the item supplies only the title and description here.
      */
     final Audio591480 activity;
     final AudioItem item;
}
