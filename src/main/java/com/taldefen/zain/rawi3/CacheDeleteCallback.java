/*
 * Created with the service and both paths for a DeleteFileTask, and called once from that task's
 * onPostExecute with the result.
 */
package com.taldefen.zain.rawi3;

/**
 * Applies the outcome of deleting a cached file: the item goes back to READY, no longer
 * completed, and DELETED is broadcast; a failure is broadcast as an error.
 */
public class CacheDeleteCallback {

    private final AudioCacheService service;
    private final String localPath;
    private final String filePath;

    CacheDeleteCallback(AudioCacheService service, String localPath, String filePath) {
        this.service = service;
        this.localPath = localPath;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted) {
        // false comes from File.delete, for example when the file could not be removed.
        if (deleted) {
            service.setCompleted(localPath, false);
            // The status becomes READY after completed has been cleared.
            service.setStatus(localPath, CacheStatus.READY);
            service.broadcastDeleted(localPath, filePath);
        } else {
            service.broadcastErrorMessage(localPath, service.getString(R.string.cache_delete_failed, filePath));
        }
    }
}
