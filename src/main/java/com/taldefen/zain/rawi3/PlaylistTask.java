package com.taldefen.zain.rawi3;

import android.os.AsyncTask;

/**
 * Type of Audio36422's playlistTask field, which nothing assigns
 */
public abstract class PlaylistTask extends AsyncTask<Void, Void, Playlist>
{
}
