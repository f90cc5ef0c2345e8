package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class ServiceCacheListener implements CacheListener
{
    ServiceCacheListener(AudioCacheService service)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
