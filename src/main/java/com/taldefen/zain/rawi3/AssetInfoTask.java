package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class AssetInfoTask extends InfoTask<android.content.res.AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoCallback callback)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... params)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
