package com.taldefen.zain.rawi3;

// Placeholder until issue 4
public class SetRingtoneService extends android.app.IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent)
    {
        throw new UnsupportedOperationException("issue 4");
    }
}
