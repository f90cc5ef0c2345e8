package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class StreamInfoTask extends InfoTask<String>
{
    public StreamInfoTask(StreamInfoCallback callback)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    protected Void doInBackground(String... params)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
