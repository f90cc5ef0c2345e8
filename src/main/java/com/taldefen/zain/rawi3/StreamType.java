/*
 * PodcastPreferences parses these by constant name, so renaming a constant breaks saved settings.
 */
package com.taldefen.zain.rawi3;

/**
 * Where a track's audio comes from: an asset of the playlist's folder, a file on the device,
 * a remote file that can be downloaded, or a live stream
 */
public enum StreamType
{
    ASSET, FILE, DOWNLOAD, STREAM;

    public boolean isStream()
    {
        return this == STREAM;
    }
}
