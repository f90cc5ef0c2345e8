package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class ProgressCancelListener implements android.content.DialogInterface.OnCancelListener
{
    public ProgressCancelListener(Audio36422 activity)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void onCancel(android.content.DialogInterface dialog)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
