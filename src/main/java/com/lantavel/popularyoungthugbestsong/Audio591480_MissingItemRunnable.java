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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity,R.string.unable_to_get_track_info, 1).show();
    }

     
     final Audio591480 activity;
}
