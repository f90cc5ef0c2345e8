package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class AudioCacheMap implements AudioCache, android.os.Parcelable
{
    static final AudioCacheMap EMPTY = null;

    public AudioCacheMap()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public CacheItem getItem(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public boolean hasItem(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public String getFileName(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public CacheStatus getStatus(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public String getFilePath(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public String getCacheDirPath()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public boolean isDownloaded(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setFilePath(String localPath, String filePath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setProgress(String localPath, int progress)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setProgress(String localPath, int progress, CacheStatus status)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setListener(CacheListener listener)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setStatus(String localPath, CacheStatus status)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setCompleted(String localPath, boolean completed)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public String createFilePath(String localPath)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public int describeContents()
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void writeToParcel(android.os.Parcel out, int flags)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
