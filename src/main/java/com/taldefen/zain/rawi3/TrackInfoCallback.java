package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class TrackInfoCallback
{
    public TrackInfoCallback(Audio36422 activity, AudioItem item)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
