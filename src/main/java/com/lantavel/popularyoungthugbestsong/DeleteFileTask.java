/*
 * Runs File.delete on a background thread and hands the boolean result to the callback on the main
 * thread.
 */
package com.lantavel.popularyoungthugbestsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete also returns false when the file does not
        // exist, so the callback gets false then too.
        return (new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onComplete(success);
    }
}
