/*
 * Runs on the UI thread whatever Runnable doInBackground returned, so each subclass decides in its
 * background step what gets delivered.
 */
package com.lantavel.popularyoungthugbestsong;

import android.os.AsyncTask;

/**
 * A track-info lookup. doInBackground returns the call to the task's listener, which is made on
 * the UI thread, and not at all once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable>
{
    @Override
    protected void onPostExecute(Runnable delivery) {
        delivery.run();
    }
}
