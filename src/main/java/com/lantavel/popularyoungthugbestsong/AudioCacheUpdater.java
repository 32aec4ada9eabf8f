/*
 * IntentService that records one key as downloaded in a cache file. It prefers the cache that
 * AudioCacheService holds in memory under that file name. Otherwise it reads the file, or starts
 * an empty cache at default capacity when there is no file. It then sets path, state and pin and
 * writes the whole cache back.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * On action SET_DOWNLOADED, records in the cache file AUDIO_CACHE_FILENAME (in memory if it is
 * registered, else on disk) that KEY was downloaded to PATH, saves that file, and answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Goes to the foreground with the saver's notification before the request is queued.
        AudioCacheSaver.startForeground(this);
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.KEY");
        File file = getFileStreamPath(fileName);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";

        try
        {
            if (cache == null)
            {
                // A cache read or created here is not registered, so the change reaches memory
                // only for a cache AudioCacheService already holds.
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // setPath and setStatus create the item if missing; setPinned must come after them,
            // because it only changes an existing item.
            cache.setPath(key, intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.PATH"));
            // Also notifies the cache's statusListener, if one is set.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.setPinned(key, true);
            // The whole cache is rewritten, not just this item.
            cache.write(file);
            result = "SAVED";
        }
        catch (IOException e)
        {
        }
        Intent reply = new Intent("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast." + result);
        // All request extras, including KEY and PATH, come back with the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
