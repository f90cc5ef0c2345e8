/*
 * Handles the saver service's saved, cancelled and error broadcasts for the file the service is
 * saving right now, and ignores any other name. Each outcome relays its result, clears saving and
 * saveFileName, and then starts the load that requestCache put off in pendingFile. A requested
 * switch of cache file therefore still goes ahead even when the save fails or is cancelled.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
            // Example: requestCache("b.dat") while autoSaveFile is "a.dat" leaves saveFileName
            // "a.dat" and pendingFile "b.dat". The SAVED broadcast for "a.dat" matches, and
            // loadCache("b.dat") follows.
            if (fileName != null && fileName.equals(this.service.saveFileName))
            {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                // Clearing saveFileName lets saveCache accept the same name again later, because
                // saveCache drops a request while the names match.
                this.service.saveFileName = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0)
                {
                    this.service.loadCache(this.service.pendingFile);
                    // loadCache already empties pendingFile when it starts that load. This line
                    // still matters when loadCache returns early, for example when the map is null
                    // or the same file is already loading.
                    this.service.pendingFile = "";
                }
            }
        }
        else if ("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.saveFileName))
            {
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.saveFileName = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0)
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
        else if ("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.saveFileName))
            {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.saveFileName = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0)
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
    }
}
