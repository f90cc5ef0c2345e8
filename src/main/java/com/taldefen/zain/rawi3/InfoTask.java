/*
 * Subclasses supply only fetch, which runs in the background with the first argument given to
 * execute. doInBackground turns an exception into the error field and a null result, and
 * onPostExecute on the main thread then routes to onError or onInfo.
 */
package com.taldefen.zain.rawi3;

import android.os.AsyncTask;

/**
 * Fetches a track's details off the main thread and hands them to its callback on the main
 * thread: title, album, artist, year and shoutcast text, any of them null; or its failure
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, String[]>
{
    private final TrackInfoCallback callback;

    // Failure of the fetch, if any
    private Exception error;

    InfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Fetch the details of the track
     * 
     * @return title, album, artist, year and shoutcast text
     */
    abstract String[] fetch(P source) throws Exception;

    @Override
    protected String[] doInBackground(P... params)
    {
        try
        {
            return fetch(params[0]);
        }
        catch (Exception e)
        {
            // AsyncTask makes this write visible to onPostExecute. A fetch that returns null
            // without throwing still reaches onInfo, with null.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] info)
    {
        if (error != null)
        {
            callback.onError(error);
        }
        else
        {
            callback.onInfo(info);
        }
    }
}
