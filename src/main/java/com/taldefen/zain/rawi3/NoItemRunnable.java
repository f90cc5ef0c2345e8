package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class NoItemRunnable implements Runnable
{
    public NoItemRunnable(Audio36422 activity)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
