/*
 * Declares the queries a bound client uses to find a cached file from its source URI, plus a
 * listener told of each entry's state change by key.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * What a bound client can ask the cache service about cached files.
 */
public interface CacheServiceState
{
    /**
     * Told of every state change of a cache item.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    String getCacheDirectory();

    String getFilePath(String fromUri);

    String getFileName(String fromUri);
}
