/*
 * Keeps per-URI CacheItems in an access-ordered LinkedHashMap, so every get moves an entry to the
 * end and iteration starts at the least recently used one. trim walks from that end, removing
 * entries until the size fits the capacity and handing their files to AsyncFileDeleter. All public
 * methods lock the map itself, which is also the lock AudioCacheSaver.write holds while
 * serializing, so no change lands mid-write. Setters create a missing item through item, which may
 * trim other items out; readers go through getItem and never add anything.
 */
package com.syrotra.flashinc;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache keyed by URI, at most capacity of them. When an item is added past
 * the capacity, the least recently used one is dropped and its file deleted. The map is written
 * to and read from a cache file as a whole; its listeners are not.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Hears the outcome of deleting the file of an item that the map dropped.
     */
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean result);
    }

    /**
     * With capacity 0, any item added to this map is trimmed at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient fields come back null after the map is read from a file, so a loaded map drops
     * items and changes statuses silently until listeners are set again.
     */
    transient DeleteListener deleteListener;
    transient CacheStatusListener.StatusListener statusListener;

    private final int capacity;
    /**
     * The true third argument selects access order; insertion order would make trim drop the
     * oldest added item instead of the least used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory, on shared storage so it can be named without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "flashinc").getPath();
    }

    /**
     * A path in the cache directory named after the URI's last segment; the URI's hash goes in
     * front when that name is empty or another item already has the path.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters such as / \ : * ? " < > | become underscores, so the segment can serve as a
        // single file name.
        name = (name == null) ? "" : name.replaceAll("[/\\\\:*?\"<>|]", "_");
        String path = new File(getDirectory(), name).getPath();
        boolean taken = (name.length() == 0);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, so asking again for an item's path returns the same
            // plain path instead of the hashed variant.
            taken |= !entry.getKey().equals(key) && path.equals(entry.getValue().path);
        }
        // For example, two URIs ending in song.mp3 get dir/song.mp3 and then dir/<hex
        // hash>_song.mp3; an empty segment always gives dir/<hex hash>_.
        return taken ? new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath() : path;
    }

    /**
     * Puts the other map's items into this one; they replace this map's items of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks other as well, so its items cannot change while they are copied; afterwards both
        // maps share the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
        // Trims after merging because the combined size may exceed this map's capacity.
        trim();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as a use, so unlike getItem it leaves the LRU order alone.
        return items.containsKey(key);
    }

    /**
     * The item itself, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so a later setter still has to create the key's entry.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, item(key), status);
    }

    public synchronized void setProgress(String key, int progress) {
        // Progress changes never reach the status listener; only changeStatus notifies.
        item(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).hasFile;
    }

    public synchronized void setHasFile(String key, boolean hasFile) {
        item(key).hasFile = hasFile;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The name of the item's file, empty when it has no path.
     */
    public synchronized String getName(String key) {
        // With the default empty path, new File("").getName() yields an empty string.
        return new File(getPath(key)).getName();
    }

    /**
     * The item of the key, added (and the capacity kept) when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            // The new entry sits at the end of the order, so it is the last candidate and survives
            // the trim unless the capacity is 0.
            trim();
        }
        return item;
    }

    /**
     * Tells the status listener when the status is not the one the item had (a new item is READY).
     */
    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Drops the least recently used items past the capacity and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Iteration starts at the least recently accessed entry, and the size check stops as soon
        // as the capacity is met: with capacity 3 and 5 items, exactly the two eldest are removed.
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            final String key = eldest.getKey();
            final String path = eldest.getValue().path;
            // Items without a file are simply dropped; only items with hasFile get a delete, and
            // their key and path are captured before removal for the listener.
            if (eldest.getValue().hasFile) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // deleteListener is read when the delete completes on the main thread, not
                        // when trim ran, so a listener set in between still hears the result.
                        if (deleteListener != null) {
                            deleteListener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
