/*
 * Items live in an access-ordered LinkedHashMap keyed by source URI, so every get or put moves a
 * key to the newest end. An insert beyond capacity evicts the eldest and deletes its file. Setters
 * create missing items through addItem, report state changes to statusListener and report
 * deletions to deleteListener. Except merge, getDirectory and createFilePath, the public methods
 * synchronize on the instance. write and read keep the eldest-first order, so recency survives a
 * round trip.
 */
package com.lantavel.popularyoungthugbestsong;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: source URI to CacheItem, least recently used first. When more items than
 * the capacity are held, the eldest is dropped and its file deleted.
 */
public class AudioCacheMap
{
    /**
     * Told of each eviction whose file existed: the evicted key, the file's path and whether
     * File.delete succeeded.
     */
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, every put is followed by evicting the eldest entry, which is then the only
     * one, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Directory of the downloaded files, set by AudioCacheService when it is created.
     */
    private static String directory = "";

    /**
     * Null means state changes are not reported; set by callers after construction.
     */
    public CacheServiceState.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Access-ordered, so plain lookups through get also count as use and affect which entry is
     * evicted.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each insertion. For example, with capacity 2 a third put leaves size
                // 3 > 2, so the least recently used key is evicted and size returns to 2.
                if (size() <= capacity)
                {
                    return (false);
                }
                // evict only handles the file; returning true is what makes the map drop the
                // entry.
                evict(eldest.getKey(), eldest.getValue());
                return (true);
            }
        };
    }

    /**
     * Static, so every instance resolves file names against the same directory.
     */
    static void setDirectory(String path)
    {
        directory = path;
    }

    private void evict(String key, CacheItem item)
    {
        // An item that never got a file name has nothing to delete.
        if (item.fileName.length() > 0)
        {
            File file = new File(directory, item.fileName);

            if (file.exists())
            {
                boolean success = file.delete();

                // The listener hears only about files that existed; success is File.delete's
                // result.
                if (deleteListener != null)
                {
                    deleteListener.onDeleted(key, file.getPath(), success);
                }
            }
        }
    }

    /**
     * Returns the item for key, inserting CacheItem.empty() if absent; that insert can evict the
     * eldest entry.
     */
    private CacheItem addItem(String key)
    {
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return (item);
    }

    private void changed(String key, CacheItem.CacheState state)
    {
        // Called from inside the caller's synchronized method, so the listener runs while this map
        // is locked.
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Take in every item of another cache; its items replace those held under the same key.
     */
    public void merge(AudioCacheMap other)
    {
        // Entries are copied under other's lock and inserted under this lock, so the two locks are
        // never held at once.
        ArrayList<Map.Entry<String, CacheItem>> entries;

        synchronized (other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                // The CacheItem objects end up shared by both maps, and each put can evict an
                // eldest entry here.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Unlike setSizeAndState, changes only an existing item and reports nothing.
     */
    public synchronized void setSize(String key, int size)
    {
        CacheItem item = items.get(key);

        if (item != null)
        {
            item.size = size;
        }
    }

    /**
     * Creates the item if missing and always notifies, even when the state is unchanged.
     */
    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state)
    {
        CacheItem item = addItem(key);

        item.size = size;
        item.state = state;
        changed(key, state);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        addItem(key).state = state;
        changed(key, state);
    }

    /**
     * Only an existing item can be pinned; an unknown key is ignored.
     */
    public synchronized void setPinned(String key, boolean pinned)
    {
        CacheItem item = items.get(key);

        if (item != null)
        {
            item.pinned = pinned;
        }
    }

    /**
     * Only the last path segment is kept: for example, path /x/abc_song.mp3 stores abc_song.mp3,
     * which is later resolved against directory.
     */
    public synchronized void setPath(String key, String path)
    {
        addItem(key).fileName = new File(path).getName();
    }

    public synchronized boolean isCached(String key)
    {
        // Even this check marks the item as recently used.
        CacheItem item = items.get(key);

        // READY also follows a delete, so a kept state counts only while its file is there.
        return (item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED || item.state == CacheItem.CacheState.READY)
                && new File(directory, item.fileName).exists());
    }

    public synchronized boolean hasItem(String key)
    {
        return (items.containsKey(key));
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        // A missing key gives CacheItem.empty()'s state without adding an item.
        return (getItem(key).state);
    }

    public synchronized CacheItem getItem(String key)
    {
        // Never returns null; a missing key yields CacheItem.empty() and is not added.
        CacheItem item = items.get(key);

        return (item != null ? item : CacheItem.empty());
    }

    /**
     * @param key source URI of an item, or the file name of one
     * @return absolute path of the item's file in the cache directory
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);

        // A key with no item is taken as a file name: for example, x.mp3 gives directory/x.mp3.
        return (new File(directory, item != null ? item.fileName : key).getPath());
    }

    public synchronized String getFileName(String key)
    {
        return (getItem(key).fileName);
    }

    /**
     * Returns the static value, the same for every instance.
     */
    public String getDirectory()
    {
        return (directory);
    }

    /**
     * @return a path in the cache directory named after the URI's hash and its last segment
     */
    public String createFilePath(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        // The hex of uri.hashCode() is prefixed so equal last segments from different URIs get
        // different paths.
        return (new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath());
    }

    /**
     * Write the items, eldest first: a count, then per item its key, state name, file name, size
     * and flag.
     */
    public synchronized void write(File file) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

        try
        {
            // The count comes first so read knows how many records follow.
            out.writeInt(items.size());
            // Iterating an access-ordered map does not reorder it, so records go out eldest first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                // State is stored by enum name and restored with valueOf, so renaming a CacheState
                // constant breaks reading older files.
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeBoolean(item.pinned);
            }
        }
        finally
        {
            // Closing in finally also flushes the buffer; after an exception the file may hold
            // only part of the records.
            out.close();
        }
    }

    /**
     * Read a cache written by write.
     */
    public static AudioCacheMap read(File file) throws IOException
    {
        // Capacity comes from AudioCacheService, not from the file, and no delete listener is set.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        try
        {
            // A count of 0 or less reads no records.
            for (int count = in.readInt(); count > 0; --count)
            {
                String key = in.readUTF();
                // Inserting in file order rebuilds the eldest-first order. If the file holds more
                // records than the capacity, the earliest are evicted as later ones arrive, and
                // their files are deleted.
                CacheItem item = cache.addItem(key);

                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.pinned = in.readBoolean();
            }
        }
        finally
        {
            in.close();
        }
        return (cache);
    }
}
