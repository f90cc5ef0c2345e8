package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class NetworkUtil
{
    static boolean isOnline()
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
