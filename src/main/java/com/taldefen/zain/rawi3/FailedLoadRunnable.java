package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class FailedLoadRunnable implements Runnable
{
    public FailedLoadRunnable(Audio36422 activity, AudioItem item)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
