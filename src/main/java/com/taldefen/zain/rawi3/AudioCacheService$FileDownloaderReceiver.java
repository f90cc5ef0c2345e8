/*
 * Copies the file downloader's progress broadcasts into the service's cache map and re-sends them
 * under the cache's own action names. Only URIs that the map already holds are handled, so a
 * download the map doesn't know leaves its state untouched. An item moves through DOWNLOADING to
 * DOWNLOADED, where it is also marked completed, or it ends as CANCELLED or ERROR. This receiver
 * sends no broadcast of its own for a cancellation.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.taldefen.zain.rawi3.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String localPath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FROM_URI");
            // cacheMap must be non-null here. onDestroy unregisters this receiver before it nulls
            // the map.
            if (localPath != null && localPath.length() > 0 && this.service.cacheMap.hasItem(localPath))
            {
                String filePath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.TO_PATH");
                this.service.cacheMap.setStatus(localPath, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(localPath, filePath);
            }
        }
        // The actions are distinct strings, so at most one of the branches below runs for any
        // intent, even though this branch starts a new if.
        if ("com.taldefen.zain.rawi3.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String localPath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FROM_URI");
            if (localPath != null && localPath.length() > 0 && this.service.cacheMap.hasItem(localPath))
            {
                String filePath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.TO_PATH");
                // deleteItem undoes this flag with setCompleted(false) when it finds the file
                // missing.
                this.service.cacheMap.setCompleted(localPath, true);
                this.service.cacheMap.setStatus(localPath, CacheStatus.DOWNLOADED);

                // The autoplay choice from the original download request comes back on the
                // downloader's intent and is passed on. It is false when the extra is absent.
                boolean autoPlay = intent.getBooleanExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(localPath, filePath, autoPlay);
            }
        }
        else if ("com.taldefen.zain.rawi3.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String localPath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FROM_URI");
            if (localPath != null && localPath.length() > 0 && this.service.cacheMap.hasItem(localPath))
            {
                this.service.cacheMap.setStatus(localPath, CacheStatus.CANCELLED);
            }
        }
        else if ("com.taldefen.zain.rawi3.FileDownloader.broadcast.ERROR".equals(action))
        {
            String localPath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FROM_URI");
            if (localPath != null && localPath.length() > 0 && this.service.cacheMap.hasItem(localPath))
            {
                this.service.cacheMap.setStatus(localPath, CacheStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.taldefen.zain.rawi3.extra.ERROR_MESSAGE");
                // A non-empty message goes out in the FILE extra of the ERROR broadcast through
                // broadcastErrorFile. Otherwise FILE is left empty.
                if (errorMessage != null && errorMessage.length() > 0)
                    this.service.broadcastErrorFile(errorMessage);
                else
                    this.service.broadcastError();
            }
        }
    }
}
