/*
 * Reads the stream type setting from the default shared preferences.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default preferences
 */
public class PodcastPreferences
{
    /**
     * @return The stream type set as "stream_type", STREAM when unset
     */
    public static StreamType getStreamType(Context context)
    {
        // valueOf throws IllegalArgumentException when the stored text is not exactly a constant
        // name, for example a lower-case one.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name()));
    }
}
