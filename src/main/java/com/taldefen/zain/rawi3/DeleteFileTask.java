package com.taldefen.zain.rawi3;

// Placeholder until issue 5
public class DeleteFileTask extends android.os.AsyncTask<String, Void, Boolean>
{
    DeleteFileTask(CacheDeleteCallback callback)
    {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
