package com.lantavel.popularyoungthugbestsong;

 /**
  * Shows the track-info dialog for the captured item with artist, title, album and comment all
  * empty.
  */
 final class Audio591480$18
    implements Runnable
{

     Audio591480$18(Audio591480 audio591480, AudioItem audioitem)
    {
        activity = audio591480;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.setCurrentTrackInfo();
        // Called here before the fields are filled, unlike the listener that receives real track
        // info.
        activity.resetTrackInfo();
        activity.trackInfoItemName = val$item.name;
        activity.trackInfoArtist = "";
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoComment = "";
        activity.trackInfoItemDescription = val$item.description;
        activity.prepareTrackInfoDialogMessage();
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }

     final Audio591480 activity;
     final AudioItem val$item;
}
