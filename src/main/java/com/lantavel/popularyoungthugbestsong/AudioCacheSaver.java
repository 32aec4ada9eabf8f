/*
 * IntentService that writes a cache held in memory by AudioCacheService under a file name. Each
 * start first puts the service in the foreground. The worker thread then looks the cache up,
 * writes it with AudioCacheMap.write and broadcasts the result locally. startForeground is also
 * used by AudioCacheUpdater, so both show the same notification.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go to the foreground at once. This uses
     * the channel that AudioCacheService creates.
     */
    static void startForeground(Service service)
    {
        // Uses a fixed id, so the saver and updater post one shared notification rather than one
        // each.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_saving_cache)).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start, before the request is queued, so each start is followed by
        // startForeground right away.
        startForeground(this);
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Stays ERROR when no cache is registered under the name or when writing throws
        // IOException.
        String result = "ERROR";

        if (cache != null)
        {
            try
            {
                cache.write(getFileStreamPath(fileName));
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }
        Intent reply = new Intent("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast." + result);
        // Only FILENAME is sent back, not the other request extras as the loader and updater do.
        reply.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
