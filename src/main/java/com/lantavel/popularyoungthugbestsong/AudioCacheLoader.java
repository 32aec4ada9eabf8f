/*
 * IntentService that handles one load request at a time on its worker thread. The request's
 * FILENAME extra names a file in the app's files directory. The outcome becomes the last segment
 * of a local broadcast action.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers it with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND when the file is absent, so no read is tried.
        String result = "FILE_NOT_FOUND";

        if (file.exists())
        {
            try
            {
                // registerCache runs only after read has returned, so a read that throws
                // IOException registers nothing.
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast." + result);
        // Every extra of the request is copied into the reply, so receivers get FILENAME and
        // anything else they sent back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
