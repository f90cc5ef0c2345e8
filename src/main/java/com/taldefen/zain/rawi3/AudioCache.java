/*
 * Contract for the download cache, with every method keyed by the string passed as localPath. In
 * AudioCacheMap, getters on an unknown key answer from an empty item while setters create its
 * entry, and each status set reaches the one listener given to setListener.
 */
package com.taldefen.zain.rawi3;

/**
 * Files downloaded for remote uris, with their status and progress
 */
public interface AudioCache
{
    CacheItem getItem(String localPath);

    boolean hasItem(String localPath);

    String getFileName(String localPath);

    CacheStatus getStatus(String localPath);

    String getFilePath(String localPath);

    String getCacheDirPath();

    boolean isDownloaded(String localPath);

    void setFilePath(String localPath, String filePath);

    void setProgress(String localPath, int progress);

    void setProgress(String localPath, int progress, CacheStatus status);

    void setListener(CacheListener listener);

    void setStatus(String localPath, CacheStatus status);

    void setCompleted(String localPath, boolean completed);

    String createFilePath(String localPath);
}
