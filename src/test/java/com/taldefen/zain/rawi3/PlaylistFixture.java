/*
 * Writes a saved playlist into the app's private files under the name the screen loads from. Its
 * timestamp is the current time, so it counts as fresh. Tests call save before
 * ServiceHost.launch() so the launch picks these items up.
 */
package com.taldefen.zain.rawi3;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * A saved playlist of the screen's folder, written now, that its playlist manager loads on start.
 */
final class PlaylistFixture
{
    private PlaylistFixture()
    {
    }

    /** Save these items, JSON objects joined by commas, as PlaylistSerializer writes them. */
    static void save(String items) throws Exception
    {
        // Only the item list varies; the id and a current timestamp wrap it.
        String json = "{\"id\":\"Audio36422/playlist_321785_270287_36422\",\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[" + items + "]}";
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio36422_playlist.json", 0))
        {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
