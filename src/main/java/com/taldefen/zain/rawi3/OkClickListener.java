package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public class OkClickListener implements android.content.DialogInterface.OnClickListener
{
    public OkClickListener(Audio36422 activity)
    {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which)
    {
        throw new UnsupportedOperationException("issue 3");
    }
}
