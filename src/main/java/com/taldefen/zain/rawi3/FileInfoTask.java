package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class FileInfoTask extends InfoTask<String>
{
    public FileInfoTask(TrackInfoCallback callback)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    protected Void doInBackground(String... params)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
