package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class ReceiverCacheListener implements CacheListener
{
    ReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
