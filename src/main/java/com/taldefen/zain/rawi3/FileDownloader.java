package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class FileDownloader extends android.app.IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
