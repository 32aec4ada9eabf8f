/*
 * Answers fixed values. Caching is always enabled and allowed, because isCachingAllowed only
 * returns isCachingEnabled, and auto-download is always off.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * Whether downloads for offline use are allowed, and whether queued items download by themselves.
 * Nothing in the app changes these settings.
 */
public final class CachePolicy
{
    private CachePolicy()
    {
    }

    public static boolean isCachingEnabled()
    {
        return (true);
    }

    public static boolean isCachingAllowed()
    {
        return (isCachingEnabled());
    }

    public static boolean isAutoDownloadEnabled()
    {
        return (false);
    }
}
