/*
 * Collects playlist settings through chained setters, and build turns them into a Playlist with
 * one AudioItem per track name. The state field moves from PENDING to RUNNING to DONE, or to ERROR
 * when the asset folder can't be listed. cancel may set CANCELLED from another thread at any time,
 * and build checks for it before starting and before each track.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from the track arrays, or from the files of its asset folder when a context is
 * given and no tracks are. The playlist manager may cancel a build from another thread.
 */
public class PlaylistBuilder
{
    /**
     * volatile so that a cancel from another thread is seen by the build loop.
     */
    private volatile SerializerState state = SerializerState.PENDING;

    private String id;

    private String activityName;

    private String title;

    private String description;

    private Context context;

    /**
     * -1 means no current track; build passes this through setCurrentIndex, which also turns an
     * out-of-range value into -1.
     */
    private int currentTrack = -1;

    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Null unless set, so the asset folder is listed only after setExpandMode(AUTOMATIC).
     */
    private ExpandMode expandMode;

    private String[] files;

    private String[] titles;

    private String[] descriptions;

    private String[] trackTypes;

    public PlaylistBuilder(Context context)
    {
    }

    public PlaylistBuilder(String id, String activityClassName)
    {
        this.id = id;
        this.activityName = activityClassName;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Set the asset folder, which is also the playlist's id
     */
    public PlaylistBuilder setPath(String path)
    {
        id = path;
        return this;
    }

    /**
     * Set the context whose assets give the tracks when no track arrays are set
     */
    public PlaylistBuilder setContext(Context context)
    {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode mode)
    {
        expandMode = mode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode mode)
    {
        shuffleMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setActivityName(String name)
    {
        activityName = name;
        return this;
    }

    public PlaylistBuilder setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setCurrentTrack(int index)
    {
        currentTrack = index;
        return this;
    }

    /**
     * Set the tracks: file names in the asset folder or uris, with their titles, descriptions and
     * StreamType names
     */
    public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    public boolean isPending()
    {
        return state == SerializerState.PENDING;
    }

    public boolean isRunning()
    {
        return state == SerializerState.RUNNING;
    }

    public boolean isCancelled()
    {
        return state == SerializerState.CANCELLED;
    }

    public void cancel()
    {
        state = SerializerState.CANCELLED;
    }

    /**
     * @return The playlist, or null when cancelled or the asset folder cannot be read
     */
    public Playlist build()
    {
        if (state == SerializerState.CANCELLED)
        {
            return null;
        }
        state = SerializerState.RUNNING;
        List<AudioItem> items = new ArrayList<AudioItem>();
        String[] names = files;
        // Track arrays take precedence. The asset folder named by id is listed only when no files
        // were set, a context is set and expansion is AUTOMATIC; otherwise no files means an empty
        // playlist.
        if (names == null && context != null && expandMode == ExpandMode.AUTOMATIC)
        {
            try
            {
                names = context.getAssets().list(id);
            }
            catch (IOException e)
            {
                // A failed listing leaves the state at ERROR rather than DONE, so isPending,
                // isRunning and isCancelled all report false afterwards.
                state = SerializerState.ERROR;
                return null;
            }
        }
        for (int index = 0; names != null && index < names.length; ++index)
        {
            if (state == SerializerState.CANCELLED)
            {
                return null;
            }
            // titles, descriptions and types may be shorter than the names. A missing title falls
            // back to the name, a missing description to null and a missing type to ASSET; for
            // example, three names with one title give titles[0], names[1] and names[2].
            String trackTitle = (titles != null && index < titles.length) ? titles[index] : names[index];
            String trackDescription = (descriptions != null && index < descriptions.length) ? descriptions[index] : null;
            StreamType type = (trackTypes != null && index < trackTypes.length) ? StreamType.valueOf(trackTypes[index]) : StreamType.ASSET;
            items.add(new AudioItem(names[index], trackTitle, trackDescription, type, null, null, null));
        }
        Playlist playlist = new Playlist(id, title, description, activityName, items);
        // The current track is set before the shuffle mode, so turning SHUFFLE on puts that track
        // first in the new order.
        playlist.setCurrentIndex(currentTrack);
        playlist.setShuffleMode(shuffleMode);
        playlist.setRepeatMode(repeatMode);
        state = SerializerState.DONE;
        return playlist;
    }
}
