package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public interface CacheListener
{
}
