package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class AudioCacheSaver extends android.app.IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
