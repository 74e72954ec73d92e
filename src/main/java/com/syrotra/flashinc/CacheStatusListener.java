/*
 * Only a container for StatusListener, which AudioCacheMap calls whenever changeStatus sets a
 * different status.
 */
package com.syrotra.flashinc;

/**
 * Something that follows the statuses of a cache's items.
 */
public interface CacheStatusListener {

    /**
     * Hears each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
