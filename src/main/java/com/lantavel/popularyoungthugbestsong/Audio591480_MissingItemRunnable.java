/*
 * Runnable holding only the activity. Running it closes dialog 3 and posts a long
 * unable_to_get_track_info toast, and no track-info field changes.
 */
package com.lantavel.popularyoungthugbestsong;

import android.widget.Toast;

 /**
  * Removes dialog 3 and reports that track info could not be fetched.
  */
 final class Audio591480_MissingItemRunnable
    implements Runnable
{

     Audio591480_MissingItemRunnable(Audio591480 activity)
    {

       this.activity = activity;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

     
     /**
      * The activity whose dialog is removed and which is the toast's context.
      */
     final Audio591480 activity;
}
