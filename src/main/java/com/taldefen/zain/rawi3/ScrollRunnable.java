package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class ScrollRunnable implements Runnable
{
    public ScrollRunnable(Audio36422 activity, android.widget.ScrollView view)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
