/*
 * Fields are package-private and are written directly by AudioCacheMap.
 */
package com.taldefen.zain.rawi3;

import java.io.Serializable;

/**
 * One entry of the audio cache: the local file of a remote uri, its status, the stored position
 * and whether the file is completely downloaded.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed so that items saved by AudioCacheSaver still deserialize after the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    String filePath = "";
    /**
     * Empty strings rather than null until setFilePath gives a path.
     */
    String fileName = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean completed;

    /**
     * A new item with no file and status NONE, for uris not in the cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
