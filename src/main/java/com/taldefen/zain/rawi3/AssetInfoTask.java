/*
 * Tag reader for asset tracks: fetch opens the descriptor's slice with MediaMetadataRetriever and
 * hands it to FileInfoTask's shared tag reading.
 */
package com.taldefen.zain.rawi3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track among the app's assets, then closes its descriptor
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    String[] fetch(AssetFileDescriptor assetFd) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length pick the asset's bytes out of the package file that the
            // descriptor points into.
            retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
            return FileInfoTask.readTags(retriever);
        }
        finally
        {
            // Runs on success or failure, so the task owns and always closes the descriptor it is
            // given.
            retriever.release();
            assetFd.close();
        }
    }
}
