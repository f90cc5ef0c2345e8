/*
 * Persists only the items HashMap, which AudioCacheLoader later reads back and wraps in a new map;
 * the listener is not saved. Intents are handled one at a time on IntentService's worker thread,
 * so a save never overlaps the next queued intent.
 */
package com.taldefen.zain.rawi3;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the audio cache map of each intent to the private file it names, then
 * broadcasts SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.taldefen.zain.rawi3.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces the file's earlier contents rather than adding to them.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeObject(map.items);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is the action's last word, SAVED or ERROR, and the file name goes with it
        // either way.
        Intent reply = new Intent("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast." + result);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
