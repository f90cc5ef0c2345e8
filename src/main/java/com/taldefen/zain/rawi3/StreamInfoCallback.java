/*
 * Same flow as its parent; only the toast text differs.
 */
package com.taldefen.zain.rawi3;

/**
 * Receives what a stream says of itself for the screen, as TrackInfoCallback does for a track;
 * a failure tells the user the stream could not be reached
 */
public class StreamInfoCallback extends TrackInfoCallback
{
    public StreamInfoCallback(Audio36422 activity, AudioItem item)
    {
        super(activity, item);
    }

    @Override
    int errorMessage()
    {
        // The parent formats the item's title into this string.
        return R.string.unable_to_reach_stream;
    }
}
