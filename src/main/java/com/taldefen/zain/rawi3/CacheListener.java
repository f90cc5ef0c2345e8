/*
 * AudioCacheMap calls it directly from each setStatus, even when the status is unchanged.
 */
package com.taldefen.zain.rawi3;

/**
 * Told of every status change of an item in an AudioCache.
 */
public interface CacheListener {

    void onStatusChanged(String localPath, CacheStatus status);
}
