/*
 * Serializable holder for one cache entry, whose fields AudioCacheMap changes directly under its
 * own lock. empty gives the defaults: READY, progress 0, no file, path "".
 */
package com.syrotra.flashinc;

import java.io.Serializable;

/**
 * One track of the audio cache: its status, download progress, and the file it is stored in.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    int progress;
    boolean hasFile;
    /**
     * Empty rather than null, so getName and the path comparisons in createPath work for items
     * without a file.
     */
    String path = "";

    /**
     * A new item that is not downloaded and has no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
