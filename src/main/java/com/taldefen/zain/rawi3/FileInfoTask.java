/*
 * Supplies InfoTask's fetch for a path on the device. A MediaMetadataRetriever reads the tags and
 * is released whether or not reading succeeds, and any exception reaches the callback through
 * InfoTask.
 */
package com.taldefen.zain.rawi3;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in a file on the device
 */
public class FileInfoTask extends InfoTask<String>
{
    public FileInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    /**
     * The tags of the retriever's source: title, album, artist and year
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // The fifth entry, the shoutcast text, is always null; a tag the file lacks comes back
        // null from extractMetadata.
        return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), null };
    }

    @Override
    String[] fetch(String path) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
            return readTags(retriever);
        }
        finally
        {
            retriever.release();
        }
    }
}
