/*
 * Only the first path given to execute is deleted.
 */
package com.taldefen.zain.rawi3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome to its callback.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final CacheDeleteCallback callback;

    DeleteFileTask(CacheDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false for a missing file or a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, where the callback updates the cache and broadcasts.
        callback.onDeleted(deleted);
    }
}
