/*
 * Download states of a cache item; CacheItem starts at NONE.
 */
package com.taldefen.zain.rawi3;

public enum CacheStatus
{
    /**
     * Names travel through parcels and serialized files, so renaming a constant breaks reading
     * them.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
