package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class CacheDeleteCallback
{
    CacheDeleteCallback(AudioCacheService service, String localPath, String filePath)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
