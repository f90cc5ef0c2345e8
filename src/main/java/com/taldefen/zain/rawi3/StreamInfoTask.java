/*
 * Fetches what a stream says about itself for the info dialog. fetch asks for ICY metadata, fails
 * on any status but 200, and joins the icy- headers into one text. That text goes in the fifth
 * array slot, which TrackInfoCallback.onInfo reads as the shoutcast text; title, album, artist and
 * year stay null, so the item's own title is used.
 */
package com.taldefen.zain.rawi3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Connects to a stream asking for its ICY metadata and reads what the stream says of itself in its
 * icy- headers (name, description, genre, bit rate...) as the shoutcast text
 */
public class StreamInfoTask extends InfoTask<String>
{
    public StreamInfoTask(StreamInfoCallback callback)
    {
        super(callback);
    }

    @Override
    String[] fetch(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try
        {
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(url + ": " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            // HttpURLConnection keeps the status line at index 0, so counting starts at 1 and
            // stops at the first missing field.
            for (int index = 1; connection.getHeaderField(index) != null; index++)
            {
                String key = connection.getHeaderFieldKey(index);
                // icy-metaint gives the byte spacing of in-stream metadata rather than a
                // description, so it is skipped.
                if (key != null && key.toLowerCase(Locale.US).startsWith("icy-") && !key.equalsIgnoreCase("icy-metaint"))
                {
                    if (text.length() > 0)
                    {
                        text.append('\n');
                    }
                    // substring(4) drops the prefix, so "Icy-Name: Jazz" becomes "name: Jazz".
                    text.append(key.substring(4).toLowerCase(Locale.US)).append(": ").append(connection.getHeaderField(index));
                }
            }
            return new String[] { null, null, null, null, text.toString() };
        }
        finally
        {
            connection.disconnect();
        }
    }
}
