/*
 * Runs on IntentService's worker thread, one intent at a time, so reads never overlap. The
 * broadcast reply is its only output, and the map it carries has no listener until a receiver sets
 * one.
 */
package com.taldefen.zain.rawi3;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the audio cache map from the private file each intent names, then broadcasts LOADED with
 * the map, or ERROR, with that file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
        Intent reply = new Intent("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.LOADED");
        // A missing file throws FileNotFoundException, which is an IOException, so a first run
        // without saved data ends in ERROR.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
            AudioCacheMap map = new AudioCacheMap();
            // Entries are copied into a new map because the file holds the bare HashMap that
            // AudioCacheSaver wrote, not an AudioCacheMap.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            reply.putExtra("com.taldefen.zain.rawi3.extra.AUDIO_CACHE", map);
        } catch (IOException | ClassNotFoundException e) {
            // Only the action changes, and on failure no map is attached.
            reply.setAction("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.ERROR");
        }
        // Receivers must list the DEFAULT category in their filters, because every category of a
        // broadcast must match.
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
