/*
 * Two paths share the fields. write needs the constructor that takes a playlist: it builds the
 * playlist's JSON, adds id and a fresh timestamp, and writes the result as UTF-8 bytes. load reads
 * a private file fully into memory, parses it and fills json, id and timestamp. load polls state
 * before starting, after every buffer and before parsing, so a cancel from another thread takes
 * effect at the next poll and leaves the parsed fields untouched. Malformed JSON, or a missing id
 * or timestamp, sets ERROR and surfaces as an IOException naming the file.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a playlist as JSON with its id and the time of writing, and loads it back. The state
 * may be set to CANCELLED from another thread while a load runs.
 */
public class PlaylistSerializer
{
    volatile SerializerState state = SerializerState.PENDING;

    String id;

    long timestamp;

    // The playlist loaded, as JSON
    JSONObject json;

    private Playlist playlist;

    public PlaylistSerializer()
    {
    }

    public PlaylistSerializer(Playlist playlist)
    {
        this.playlist = playlist;
        id = playlist.getId();
    }

    public boolean isCancelled()
    {
        return state == SerializerState.CANCELLED;
    }

    /**
     * Read the playlist from a private file
     * 
     * @throws java.io.FileNotFoundException
     *             when there is no such file
     */
    public void load(Context context, String filename) throws IOException
    {
        if (state == SerializerState.CANCELLED)
        {
            return;
        }
        state = SerializerState.RUNNING;
        InputStream in = context.openFileInput(filename);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // A cancel seen right after a read drops that chunk along with the bytes gathered so
            // far.
            while ((count = in.read(buffer)) != -1 && state != SerializerState.CANCELLED)
            {
                bytes.write(buffer, 0, count);
            }
            // A cancelled load returns without an exception; callers tell it apart from a finished
            // one with isCancelled.
            if (state == SerializerState.CANCELLED)
            {
                return;
            }
            json = new JSONObject(bytes.toString("UTF-8"));
            id = json.getString("id");
            timestamp = json.getLong("timestamp");
            state = SerializerState.DONE;
        }
        catch (JSONException e)
        {
            state = SerializerState.ERROR;
            throw new IOException("Not a playlist: " + filename, e);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Write the playlist with its id and the current time
     */
    public void write(DataOutputStream out) throws IOException
    {
        try
        {
            timestamp = System.currentTimeMillis();
            JSONObject data = playlist.toJson().put("id", id).put("timestamp", timestamp);
            out.write(data.toString().getBytes("UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
