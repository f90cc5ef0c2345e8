/*
 * Receives the cache loader's finished, cancelled and failed broadcasts, and acts only on those
 * that name the file the service is loading right now, so replies to a superseded load are
 * ignored. On success it swaps in the parceled map, records that file as the one to save back,
 * clears a matching pending request, attaches a listener and rebroadcasts. All three handled
 * outcomes then clear the service's loading flag and loadFileName, so that another load can start.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    /**
     * The owning service, whose package-private fields this receiver reads and writes directly.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadFileName))
            {
                // Setting autoSaveFile makes this file the one saved back before requestCache
                // switches to another file, and again in onDestroy.
                this.service.autoSaveFile = fileName;
                this.service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.taldefen.zain.rawi3.extra.AUDIO_CACHE");
                if (fileName.equals(this.service.pendingFile))
                    this.service.pendingFile = "";
                // The replacement map needs a listener of its own, because the one attached in
                // onCreate belonged to the map being replaced.
                this.service.cacheMap.setListener(new ReceiverCacheListener(this));
                this.service.broadcastLoaded(fileName);
                // While loadFileName still matches, loadCache skips requests for the same name, so
                // clearing it here lets that file be loaded again later.
                this.service.loading = false;
                this.service.loadFileName = "";
            }
        }
        else if ("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadFileName))
            {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadFileName = "";
            }
        }
        else if ("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadFileName))
            {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadFileName = "";
            }
        }
    }
}
