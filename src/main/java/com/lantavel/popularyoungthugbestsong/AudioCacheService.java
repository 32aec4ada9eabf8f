package com.lantavel.popularyoungthugbestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio download cache, starts downloads, loads and saves
 * the cache files, and broadcasts changes to local listeners.
 */
public class AudioCacheService extends Service implements CacheServiceState
{
    /**
     * An empty string means no named cache file is current.
     */
    private      String                 currentFileName  = "";
    private      String                 queuedFileName   = "";
    /**
     * Start time of the last save confirmed by the saver, in wall-clock milliseconds.
     */
    private      long                   lastSaveTime;
    private      long                   pendingSaveTime;
    private      long                   lastChangeTime;
    private      AudioCacheSaverReceiver      saverReceiver;
    private      AudioCacheLoaderReceiver     loaderReceiver;
    private      AudioCacheUpdaterReceiver    updaterReceiver;
    private      FileDownloaderReceiver downloaderReceiver;
    private      NotificationCompat.Builder   notificationBuilder;
    private      NotificationManager          notificationManager;
    private      int                          activeDownloads;
    LocalBroadcastManager localBroadcast;

    private      CacheServiceState.StatusListener externalListener;

    /**
     * This map is static, so registered caches outlive a service instance and can be looked up by
     * file name from anywhere in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private      String loadingFileName;
    private      String pendingSaveName;
    /**
     * Holds URIs with a download in flight. It is null when empty.
     */
    private      Set<String> pendingDownloads = null;

    /**
     * Listener that broadcasts the result of deleting a cached file.
     */
    private      AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        /**
         * Broadcast the results of the delete.
         *
         * @param fromUri  the real Uri of the deleted item
         * @param toPath   the absolute path of the file that was deleted
         * @param success  true if deletion succeeded
         */
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                // The source URI goes in the FILE extra and the message names the path that could
                // not be deleted.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * This initializer must stay below deleteListener, because Java runs field initializers in
     * textual order and the cache would otherwise receive a null delete listener. statusListener
     * is declared further down and is still null at this point, so onCreate attaches it.
     */
    private      AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    private      CacheServiceState.StatusListener statusListener = new CacheServiceState.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState stateValue)
        {
            // Each status change stamps the change time, which hasUnsavedChanges compares with the
            // last confirmed save.
            lastChangeTime = System.currentTimeMillis();

            broadcastChanged(key, stateValue.name());

            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, stateValue);
            }
        }
    };

    /**
     * Every new cache in this service is created with this capacity.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Count a new download and show the download notification in the foreground.
     *
     * @param notification notification to show
     */
    private void startForegroundNotification(Notification notification)
    {
        // Every download handed to the downloader counts once here. The receivers decrement
        // the count and leave the foreground only when it reaches zero. All downloads share one
        // notification id, so only one notification is shown.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register a cache under a file name, or remove the registration if the cache is null.
     *
     * @param key   file name of the cache
     * @param cache cache to register, or null to remove
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        // Null or empty keys are ignored. ConcurrentHashMap rejects null keys and values, which is
        // why removal is used instead of storing a null cache.
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(key, cache);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Look up a registered cache.
     *
     * @param key file name of the cache
     * @return the registered cache, or null if none
     */
    public static AudioCacheMap getCache(String key)
    {
        // Returns null for a null or empty key, or before any cache has been registered.
        AudioCacheMap cache = null;

        if (key == null || key.length() <= 0)
        {
        }
        else
        if (cacheMaps != null)
        {
            cache = cacheMaps.get(key);
        }
        return (cache);
    }

    /**
     * Store marker in shared preferences to indicate that the given file is missing,
     * so that later merge requests for it are skipped.
     *
     * @param context  the calling context
     * @param fileName name of the runtime cache file
     */
    private static void markNotFound(final Context context, final String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // markNotFound and isNotFound must use the same preferences name and key prefix. For
            // example, "songs.cache" is stored as "notfound_songs.cache".
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk in the background, but the value can be read back from
                    // these preferences immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start a save of the cache to the filesystem.
     *
     * @param fileName name of a file associated with the cache
     * @param cache    reference to the cache to save
     */
    private void startSaver(final String fileName, final AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null)
        {
            // One save per file name may be outstanding at a time. Only a saver reply whose name
            // equals pendingSaveName is handled. If a save for another name starts first, the
            // earlier save's reply is ignored.
            if (!fileName.equals(pendingSaveName))
            {
                Intent intent = null;

                intent = new Intent(this, AudioCacheSaver.class);

                // The saver intent carries only the file name. Registering first lets the cache be
                // found by that name.
                registerCache(fileName, cache);

                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
                pendingSaveName = fileName;
                pendingSaveTime = System.currentTimeMillis();
                // On Android 8.0 and later, a service started this way must call startForeground
                // shortly after it starts, or the system stops it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switch to file cache.
     *
     * @param fileName name of the file to switch to (assumed to be a valid file name)
     * @param savePrev true ... merge the previous cache into the new one
     */
    private void switchToFile(final String fileName, final boolean savePrev)
    {
        AudioCacheMap cache;

        cache = getCache(fileName);
        // If no cache is in memory for this name, keep the current one when savePrev is true, else
        // start with an empty one, and load the file. When LOADED arrives for this name,
        // switchToFile runs again with savePrev true, and whatever cache is registered under the
        // name then takes in currentCache.
        if (cache == null)
        {
            currentCache = savePrev ? currentCache : new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentCache.statusListener = statusListener;

            registerCache(fileName, currentCache);

            startLoading(fileName);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (savePrev)
            {
                // Merging is skipped when both references are the same object, so a cache is never
                // merged into itself.
                if (currentCache != null && cache != currentCache)
                {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;        // instant switch
        }
        // This is set in both branches so that a later LOADED reply for the name is matched as the
        // current file.
        currentFileName = fileName;
    }

    /**
     * Check shared preferences to determines if the given file is known to be missing.
     *
     * @param context  the calling context
     * @param fileName name of the runtime cache file
     * @return true if the filesystem file is known to be missing
     */
    private static boolean isNotFound(Context context, final String fileName)
    {
        boolean result = false;

        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return (result);
    }

    /**
     * Save the current cache if it has been modified.
     */
    private void saveIfModified()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Broadcast a message that a requested file is already in the cache.
     *
     * @param fromUri source Uri of the item
     * @param toPath  absolute filesystem path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = null;

        intent = new Intent();
        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Save the current cache to the filesystem.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Determine if the current cache has changes that need to be persisted.
     *
     * @return result   true ... unsaved changes in the current cache.
     */
    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock milliseconds. For example, a change at 1000 and a save at
        // 1500 give false, and a further change at 1600 gives true. lastSaveTime starts at 0, so
        // any change since the service was created counts as unsaved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Lazily create the builder for the download notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();

            // The channel id must match the channel created in onCreate. setOnlyAlertOnce keeps
            // progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * Save the current cache under the given file name.
     *
     * @param fileName name of the file to save to
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    /**
     * Mark a URI as downloading.
     *
     * @param fromUri source Uri of the download
     */
    private void addPendingDownload(String fromUri)
    {
        // pendingDownloads is null whenever it is empty. Every removal path resets it to null, and
        // isDownloadPending treats null as empty.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    //----------------------------------------------------------------------------------------------
    // Cache request methods
    //----------------------------------------------------------------------------------------------
    /**
     * Initiate loading of a named file.
     *
     * @param fileName name of the file to load
     */
    final void startLoading(final String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // A repeated request for the file already being loaded is dropped. loadingFileName is
            // cleared by the loader's LOADED reply for the current file and by its CANCELLED,
            // FILE_NOT_FOUND or ERROR replies.
            if (!fileName.equals(loadingFileName))
            {
                Intent intent = null;

                intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);

                // was this request pending for loading ??

                if (fileName.equals(queuedFileName))
                {
                    // A queued request is satisfied once its load has been issued, so it must not
                    // start a second time after a save.
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Method to update the size of a cached item.
     *
     * @param fromUri  source filesystem path
     * @param size     size in bytes to associate with the file
     */
    public void setItemSize(final String fromUri, final int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(fromUri, size);
        }
    }

    /**
     * Set an item size and state.  This could be done by setItemSize followed by setItemStatus, but
     * this call allows both to be done in sync.
     *
     * @param fromUri    source filesystem path
     * @param size       size in bytes to associate with the file
     * @param stateValue state of the item
     */
    public void setItemState(final String fromUri, int size, CacheItem.CacheState stateValue)
    {
        if (currentCache != null)
        {
            currentCache.setSizeAndState(fromUri, size, stateValue);
        }
    }

    /**
     * Method to update the state of a cached item.
     *
     * @param fromUri    source filesystem path
     * @param stateValue state of the item
     */
    public void setItemStatus(final String fromUri, CacheItem.CacheState stateValue)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fromUri, stateValue);
        }
    }

    /**
     * Broadcast a message that a file was downloaded from the given source Uri
     * to the given destination.
     *
     * @param fromUri    source 'raw' Uri, as passed to the loader
     * @param toPath     absolute filesystem path of the downloaded file
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that a download has started.
     *
     * @param fromUri    source 'raw' Uri of the download
     * @param toPath     absolute filesystem path of the download
     */
    private void broadcastDownloading(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that the state of a cached item changed.
     *
     * @param key        key of the cached item
     * @param status     name of the new state
     */
    private void broadcastChanged(final String key, final String status)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.STATUS", status);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that a cache file was saved.
     *
     * @param fileName   name of the saved file
     */
    private void broadcastSaved(final String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Method to set the flag associated with a cache item
     *
     * @param fromUri    source 'raw' Uri, eg, as in an HTTP request
     * @param pinned     flag value to store
     */
    public void setItemFlag(final String fromUri, boolean pinned)
    {
        if (currentCache != null)
        {
            currentCache.setPinned(fromUri, pinned);
        }
    }

    /**
     * Broadcast a message that a cached file was deleted.
     *
     * @param fromUri    source 'raw' Uri, eg, as in an HTTP request
     * @param toPath     absolute filesystem path of the deleted file
     */
    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast an error without details.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string when no details are available.
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast an error, passing the message in the error message extra.
     *
     * @param errorMessage   error text
     */
    private void broadcastErrorMessage(final String errorMessage)
    {
        // The message is carried in ERROR_MESSAGE, with no FILE extra.
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE", errorMessage);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast an error for a file.
     *
     * @param file           the file the error is about
     * @param errorMessage   error text
     */
    final void broadcastErrorMessage(final String file, final String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Request loading of another cache file to merge it into the current cache and delete it.
     * Files known to be missing and the current file are skipped.
     *
     * @param fileName   name of the cache file to merge
     */
    public void mergeCacheFile(final String fileName)
    {
        // fileName must not be null. Files already marked missing and the current file are
        // skipped. The MERGE_AND_DELETE extra routes the loader's replies to the merge branch of
        // AudioCacheLoaderReceiver. loadingFileName is not touched, so this never blocks
        // startLoading.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Method to make a non-blocking request to download a file, create cache entry and return result.
     *
     * @param fromUri   source file
     * @param overwrite true to overwrite file if it exists
     * @param autoplay  true to cause auto-play to be initiated
     * @param autoplayIntent PendingIntent to send (not a broadcast) to autoplay requester
     * @return true if already cached or the download was started
     */
    public boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = true;

        // A URI already downloading returns true without counting another download or showing the
        // notification again.
        if (isDownloadPending(fromUri) == true)
        {
            return (true);
        }

        Notification notification = getNotificationBuilder().setContentText("").build();

        // Returns false with no cache or an empty URI.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)    // no downloads if no cache
        {
            result = false;
        }
        else
        {
            File file = null;

            // An entry whose file is gone falls through and is downloaded again.
            if (!overwrite && currentCache.isCached(fromUri))
            {
                String path = currentCache.getFilePath(fromUri);

                file = new File(path);
                if (file.exists())
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);    // already here !
                    broadcastAlreadyInCache(fromUri, path);
                    return (true);
                }
            }

            // not already cached, so download the new file

            if (!CachePolicy.isCachingAllowed())
            {
                result = false;
            }
            else
            {
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // assemble the absolute path of the download

                file = new File(currentCache.getDirectory());
                file.mkdirs();
                String path = currentCache.createFilePath(fromUri);
                // The path is stored before the intent is built, because TO_PATH below is read
                // back from the cache.
                currentCache.setPath(fromUri, path);

                Intent newIntent = new Intent(this, FileDownloader.class);
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH", currentCache.getFilePath(fromUri));
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.ACCEPT_HEADER", "audio/*");
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", autoplay);
                // This name comes back in every downloader reply and decides isCurrent in
                // FileDownloaderReceiver.
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                newIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.OVERWRITE", overwrite);

                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                newIntent.putStringArrayListExtra("com.lantavel.popularyoungthugbestsong.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startForegroundNotification(notification);
                startService(newIntent);
                addPendingDownload(fromUri);
            }
        }
        return (result);
    }

    //----------------------------------------------------------------------------------------------
    // CacheServiceState interface
    //----------------------------------------------------------------------------------------------
    /** @see com.lantavel.popularyoungthugbestsong.CacheServiceState#getCacheDirectory() */
    @Override
    public String getCacheDirectory()
    {
        // An empty string means there is no cache.
        String result = "";

        if (currentCache != null)
        {
            result = currentCache.getDirectory();
        }
        return (result);
    }

    /**
     * Broadcast a message that a file was loaded to the cache.
     *
     * @param fileName   name of the file that was loaded
     */
    final void broadcastLoaded(final String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that a cache file operation was cancelled.
     *
     * @param fileName   name of the file whose operation was cancelled.
     */
    final void broadcastCancelled(final String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.lantavel.popularyoungthugbestsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Method called from UI to indicate that a new file is desired. Starts loading the new file.
     *
     * @param fileName   name of the file to load
     */
    public void setCurrentFile(final String fileName)
    {
        // fileName must not be null. An empty name or the current name changes nothing.
        if (fileName.length() <= 0)
        {
        }
        else
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFileName))
                {
                }
                else
                {
                    // With no current name, the unnamed cache is merged into the new file's cache
                    // rather than saved on its own.
                    if (currentFileName == null || currentFileName.length() <= 0)
                    {
                        switchToFile(fileName, true); // no current file name, so merge the current cache into the new one
                    }
                    else
                    {
                        // The save must come before switchToFile. Saving reads currentFileName and
                        // currentCache, and switchToFile overwrites both, so the old contents
                        // would otherwise be saved under the new name.
                        saveCurrentCache();
                        switchToFile(fileName, false); // current file is being saved
                    }
                }
            }
            else
            {
                // currentCache is null only after onDestroy.
                switchToFile(fileName, false); // no previous cache, so send down to loader
            }
        }
    }

    /**
     * Determines if a URI is marked as downloading.
     *
     * @param fromUri source Uri of the download
     * @return  true if URI is marked as downloading
     */
    final boolean isDownloadPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri) == true);
    }

    /**
     * Download a URL to a file on the local filesystem.
     * The downloading object will create an entry in the local cache.  When the service reports that
     * the entry is available, clients can access the cache entry directly to obtain the local path.
     *
     * @param uri source URL used to request the streaming resource that was downloaded to a file
     * @return true if request accepted for download or already cached
     */
    public boolean downloadFile(String uri)
    {
        return (startDownload(uri, false, false, null));
    }

    /**
     * Abort downloading a URL to a file on the local filesystem.
     *
     * @param uri source URL used to request the streaming resource that was downloaded to a file
     */
    public void cancelDownload(String uri)
    {
        if (currentCache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState state = currentCache.getStatus(uri);

            // Only downloads still queued or running are cancelled. The downloader's CANCELLED
            // reply updates the state and the download count.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", uri);
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUDIO_CACHE_FILENAME", currentFileName); // will receive responses to this service
                startService(intent);
            }
        }
    }

    /**
     * Remove a downloaded file from
     * the local fileystem and the cache entry.
     *
     * @param fromUri source URL used to request the streaming resource that was downloaded to a file
     * @return true if delete operation started
     */
    public boolean deleteFile(final String fromUri)
    {
        // Returns false when there is no cache, the URI is empty, caching is not allowed, or the
        // URI is not cached.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isCachingAllowed() && currentCache.isCached(fromUri))
        {
            final String toPath = currentCache.getFilePath(fromUri);

            if (toPath != null && toPath.length() > 0)
            {
                File file = new File(toPath);

                if (file.exists())
                {
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            if (success == true)
                            {
                                currentCache.setPinned(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                }
                else
                {
                    // A file that is already gone is treated as deleted, but no DELETED broadcast
                    // is sent.
                    currentCache.setPinned(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return (true);
        }
        return (false);
    }

    /**
     * Return the cache item for a URL as key.
     *
     * @param fromUri URL of a requested service, possibly with parameters, that may
     *                 return an audio stream or file
     * @return cache item
     */
    public CacheItem getCacheItem(String fromUri)
    {
        if (currentCache != null)
        {
            return (currentCache.getItem(fromUri));
        }
        // Callers get an empty item rather than null when there is no cache.
        return (CacheItem.empty());
    }

    /**
     * Determine if a cached item exists.
     *
     * @param  fromUri URL of a requested service, possibly with parameters, that may
     *                 return an audio stream or file
     * @return true if cached item exists
     */
    public boolean hasItem(String fromUri)
    {
        if (currentCache != null)
        {
            return (currentCache.hasItem(fromUri));
        }
        return (false);
    }

    /**
     * Determine if a remote request is
     * cached locally.
     *
     * @param fromUri source 'raw' Uri of the request
     * @return true if the local cache entry is defined and ready.
     */
    public boolean isCached(String fromUri)
    {
        if (currentCache != null)
        {
            return (currentCache.isCached(fromUri));
        }
        return (false);
    }

    /**
     * Given a URI, return the absolute filesystem path for the results
     * of streaming or downloading it.
     *
     * @param fromUri original source request
     * @return absolute path where the request was, is or will be streamed
     */
    @Override
    public String getFilePath(String fromUri)
    {
        String path = "";

        if (currentCache != null)
        {
            return (currentCache.getFilePath(fromUri));
        }
        return (path);
    }

    /**
     * Given a URI, return the corresponding local file name.
     *
     * @param fromUri source 'raw' Uri of the request
     * @return file name corresponding to content Uri
     */
    @Override
    public String getFileName(String fromUri)
    {
        String path = "";

        if (currentCache != null)
        {
            return (currentCache.getFileName(fromUri));
        }
        return (path);
    }

    //----------------------------------------------------------------------------------------------
    // Service lifecycle methods
    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
    {
        return (new ServiceBinder<CacheServiceState>(this));
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return (true); // want call to onRebind() for reuse.
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = null;

        localBroadcast = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a quiet channel for the download notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW with no lights, vibration, badge or lock-screen display keeps
            // download progress silent.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A cache created by the field initializer is reused. Only a missing or EMPTY one is
        // replaced.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // A fresh receiver means no save reply is pending.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null)
        {
            filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // A fresh receiver means no load reply is pending.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // This is cleared before the final save below so that the save is not dropped as a
            // duplicate. Its reply is no longer received.
            pendingSaveName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are already unregistered, so lastSaveTime is not updated by this save.
        saveIfModified();

        if (currentCache != null)
        {
            // The cache can stay in the static map after the service is gone. Detaching the
            // listeners stops it from calling back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * an Intent was received after the service was started.
     *
     * @param intent   Intent passed by the root application for command specification
     * @param flags    option flags
     * @param startId  id, used if we want to cancel future start requests or the like
     * @see Service#onStartCommand(Intent, int, int)
     * @see Context#startForegroundService(Intent)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. It is compared directly, and an unknown action
        // does nothing.
        String action = intent.getAction();

        if (action.equals("com.lantavel.popularyoungthugbestsong.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("com.lantavel.popularyoungthugbestsong.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
            // With no name given and no current file, the empty name reaches startSaver, which
            // ignores it.
            if (fileName == null || fileName.length() <= 0) // by default we save the current file
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            boolean changedOnly = intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasUnsavedChanges() == true)
            {
                saveCache(fileName);
            }
        }
        else
        if (action.equals("com.lantavel.popularyoungthugbestsong.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME"); // file to load
            // With no name given and no current file, startLoading ignores the empty name.
            if (fileName == null || fileName.length() <= 0) // by default we load the last file name used
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            startLoading(fileName);
        }
        else
        if (action.equals("com.lantavel.popularyoungthugbestsong.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");

            deleteFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return (Service.START_NOT_STICKY);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    //----------------------------------------------------------------------------------------------
    // Receivers for subsidiary service operations
    //----------------------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Receive callbacks from file download services.  Update receiver UI as needed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.AUDIO_CACHE_FILENAME");
            // Replies are tagged with the cache file that was current when the request was made.
            // Replies for another file are still applied when the current cache holds the URI.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName) == true);

            if ("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri) == true))
                {
                    String toPath = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI may already be in the set from startDownload. A set ignores the
                    // duplicate.
                    addPendingDownload(fromUri);

                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || currentCache.hasItem(fromUri) == true)
                    {
                        String toPath = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH");

                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false) == true) // auto-play from result intent ??
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // CanceledException means the requester's PendingIntent is no
                                    // longer valid. The download result itself is unaffected.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // This has to be computed before the URI is removed from pendingDownloads
                        // below, because after the removal isDownloadPending always returns false
                        // and the counter would never be decremented.
                        boolean needsToUpdate = (isCurrent || isDownloadPending(fromUri) == true);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (needsToUpdate)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                // The count is clamped to zero so that stray or duplicate replies
                                // cannot drive it negative. At zero, pending changes are saved
                                // before the foreground notification is removed.
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                // The argument true also removes the download notification.
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so let the updater record it there

                    if (isCurrent == false)
                    {
                        String toPath = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH");

                        if (fileName != null && fileName.isEmpty() == false && fromUri != null && fromUri.isEmpty() == false && toPath != null && toPath.isEmpty() == false)
                        {
                            Intent updaterIntent = new Intent("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                Bundle extras = intent.getExtras();

                                // The original extras are copied first so that the autoplay flag
                                // and intent reach the updater. Its SAVED reply fires them from
                                // AudioCacheUpdaterReceiver.
                                updaterIntent.putExtras(extras);
                            }
                            updaterIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri) == true))
                {
                    long  position = intent.getLongExtra("com.lantavel.popularyoungthugbestsong.extra.PROGRESS_BYTES", 0);
                    long  size = intent.getLongExtra("com.lantavel.popularyoungthugbestsong.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.TO_PATH");
                    String shortPath = "";

                    if (toPath != null)
                    {
                        // Only the last path segment is shown, for example
                        // "/data/files/cache/track.mp3" gives "track.mp3". A backslash is tried
                        // only when the path has no '/'.
                        int last = toPath.lastIndexOf('/');
                        if (last < 0)
                        {
                            last = toPath.lastIndexOf('\\');
                        }
                        shortPath = toPath;
                        if (last >= 0)
                        {
                            shortPath = toPath.substring(last + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(shortPath).setProgress((int) size, (int) position, false).build();
                    // This uses the same id as the foreground notification, so progress replaces
                    // its contents rather than adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri) == true))
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || isDownloadPending(fromUri) == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri) == true))
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // This one-argument form sends the text in ERROR_MESSAGE, as the
                        // two-argument form does, but with no FILE extra.
                        AudioCacheService.this.broadcastErrorMessage(errorMessage);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }
                }
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || isDownloadPending(fromUri) == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Receive callbacks from file save service. Update receiver UI as needed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = null;

            if ("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    // lastSaveTime advances only on a confirmed save. After a cancel or error,
                    // hasUnsavedChanges stays true and a later save is attempted again.
                    lastSaveTime = pendingSaveTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    pendingSaveName = "";
                    // A load waiting behind the save starts once the save finishes, whatever its
                    // outcome.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        AudioCacheService.this.startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        AudioCacheService.this.startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    AudioCacheService.this.broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        AudioCacheService.this.startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Receive callbacks from file load service.  Update receiver UI as needed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.MERGE_AND_DELETE", false) == true)
                    {
                        boolean merged = false;

                        if (fileName.length() > 0)
                        {
                            // The current file's own cache is never merged into itself or deleted.
                            if (fileName.equals(currentFileName))    // do not replace current cache
                            {
                            }
                            else
                            {
                                AudioCacheMap fileCache = getCache(fileName);

                                // Only caches already in memory are merged. If none is registered
                                // under the name, nothing is changed and no LOADED broadcast is
                                // sent.
                                if (fileCache != null)        // only caches loaded in memory are merged
                                {
                                    if (fileCache != null)
                                    {
                                        fileCache.deleteListener = deleteListener;
                                        fileCache.statusListener = statusListener;
                                        if (fileCache != currentCache && currentCache != null)
                                        {
                                            // The loaded cache takes in the current one and then
                                            // becomes current, still registered under
                                            // currentFileName.
                                            fileCache.merge(currentCache);
                                        }
                                        currentCache = fileCache;
                                        registerCache(currentFileName, currentCache); // register latest
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File             oldFile = getFileStreamPath(fileName);
                                    final String     oldPath = oldFile.getAbsolutePath();

                                    if (oldFile.exists())
                                    {
                                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback()
                                        {
                                            @Override
                                            public void onComplete(boolean success)
                                            {
                                                // nothing to do once the merged file is deleted
                                            }
                                        });
                                        task.execute(oldPath);
                                    }
                                    // The name is marked even if deletion fails, so mergeCacheFile
                                    // skips it from now on.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0)
                                    {
                                        if (cacheMaps != null)
                                        {
                                            cacheMaps.remove(fileName); // so memory cache entry can be GC'd
                                        }
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged == true)
                        {
                            // The merged contents count as a change, so the next saveIfModified
                            // writes them under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else
                    if (fileName.equals(currentFileName))
                    {
                        AudioCacheService.this.switchToFile(fileName, true);        // merge current cache into the loaded one
                        if (fileName.equals(queuedFileName))
                        {
                            queuedFileName = ""; // no longer waiting
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                if (intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.MERGE_AND_DELETE", false) == true)
                {
                    // A missing merge source is remembered so mergeCacheFile does not ask the
                    // loader for it again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.FILENAME");
                // A failed merge is not marked as missing, so a later mergeCacheFile call retries
                // it.
                if (intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.MERGE_AND_DELETE", false) == true)
                {
                }
                else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Receive callbacks from the cache updater service.
         *
         * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.KEY");

                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.PATH");

                    if (intent.getBooleanExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false) == true) // auto-play from result intent ??
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // The counter is decremented only for URIs this service still counts as
                    // pending. The DOWNLOADED broadcast is sent in both cases.
                    if (isDownloadPending(fromUri) == true)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() == true)
                            {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.KEY");

                // Only downloads this service still counts as pending affect the counter.
                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri) == true)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty() == true)
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else
            if ("com.lantavel.popularyoungthugbestsong.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri) == true)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty() == true)
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

}
