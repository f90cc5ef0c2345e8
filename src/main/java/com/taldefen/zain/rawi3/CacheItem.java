package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class CacheItem
{
    static CacheItem empty()
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
