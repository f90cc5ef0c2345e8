/*
 * Holds a screen's tracks together with the play state that travels with them. order maps
 * positions of play to item indices, currentIndex is an item index, and the shuffle and repeat
 * modes decide how next and previous walk the order. The state is written in two ways, toJson with
 * the JSON constructor and writeToParcel with CREATOR, and each pair must keep its fields in step.
 * Shuffle orders come from one static Random that prepare creates on first use.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Tracks of a screen with the current track, the shuffle order and the repeat mode. The id of a
 * bundled playlist is its asset folder.
 */
public class Playlist implements Parcelable
{
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>()
    {
        @Override
        public Playlist createFromParcel(Parcel in)
        {
            // The mode and state names go through valueOf, so they must match constant names
            // exactly.
            Playlist playlist = new Playlist(in.readString(), in.readString(), in.readString(), in.readString(), in.createTypedArrayList(AudioItem.CREATOR));
            playlist.order = in.createIntArray();
            playlist.currentIndex = in.readInt();
            playlist.shuffleMode = ShuffleMode.valueOf(in.readString());
            playlist.repeatMode = RepeatMode.valueOf(in.readString());
            playlist.playerState = PlaybackState.valueOf(in.readString());
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size)
        {
            return new Playlist[size];
        }
    };

    // Source of shuffle orders
    private static Random random;

    private final String id;

    private final String title;

    private final String description;

    private final String activityClassName;

    private final List<AudioItem> items;

    // Order of play: positions of items
    private int[] order;

    /**
     * Index into items, not into order; -1 means there is no current track.
     */
    private int currentIndex = -1;

    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private RepeatMode repeatMode = RepeatMode.OFF;

    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(String id, String title, String description, String activityClassName, List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.activityClassName = activityClassName;
        this.items = items;
        // order starts as the identity, with one entry per item, so its length equals the number
        // of items.
        order = new int[items.size()];
        for (int index = 0; index < order.length; ++index)
        {
            order[index] = index;
        }
    }

    /**
     * Playlist as PlaylistSerializer loaded it
     */
    Playlist(PlaylistSerializer serializer, Context context)
    {
        // A missing title, description or activity gives null, and missing items give an empty
        // list.
        this(serializer.id, serializer.json.optString("title", null), serializer.json.optString("description", null), serializer.json.optString("activity", null), readItems(serializer.json.optJSONArray("items")));
        JSONObject json = serializer.json;
        JSONArray savedOrder = json.optJSONArray("order");
        // A saved order is kept only when it has one entry per item; otherwise the identity order
        // set by the other constructor stays.
        if (savedOrder != null && savedOrder.length() == order.length)
        {
            for (int index = 0; index < order.length; ++index)
            {
                order[index] = savedOrder.optInt(index);
            }
        }
        // current defaults to -1 and the modes to SEQUENTIAL, OFF and Stopped, the same defaults
        // as the fields.
        currentIndex = json.optInt("current", -1);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffle", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeat", RepeatMode.OFF.name()));
        playerState = PlaybackState.valueOf(json.optString("state", PlaybackState.Stopped.name()));
    }

    private static List<AudioItem> readItems(JSONArray array)
    {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int index = 0; array != null && index < array.length(); ++index)
        {
            JSONObject item = array.optJSONObject(index);
            // Absent text fields become null and an absent type becomes ASSET, matching what
            // toJson leaves out.
            list.add(new AudioItem(item.optString("uri", null), item.optString("title", null), item.optString("description", null), StreamType.valueOf(item.optString("type", StreamType.ASSET.name())), item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
        }
        return list;
    }

    /**
     * The playlist as JSON, without id and timestamp, which PlaylistSerializer adds
     */
    JSONObject toJson() throws org.json.JSONException
    {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null title, description or
        // activity is simply absent and reads back as null through optString.
        json.put("title", title).put("description", description).put("activity", activityClassName);
        JSONArray array = new JSONArray();
        JSONArray orderArray = new JSONArray();
        for (int index = 0; index < items.size(); ++index)
        {
            AudioItem item = items.get(index);
            array.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle()).put("description", item.getDescription()).put("type", item.getType().name()).put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            // order is written alongside items with one entry per item, so the two arrays come
            // back with the same length.
            orderArray.put(order[index]);
        }
        json.put("items", array).put("order", orderArray).put("current", currentIndex);
        json.put("shuffle", shuffleMode.name()).put("repeat", repeatMode.name()).put("state", playerState.name());
        return json;
    }

    /**
     * Make ready the random source that shuffles play orders
     */
    static synchronized void prepare()
    {
        // Created once and shared by all playlists; synchronized so that two threads calling at
        // once do not both create one.
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * Return true if the screen's playlist can be loaded and expanded from its track arrays by
     * its playlist manager, the service named after the screen
     */
    static boolean isExpandable(Context context)
    {
        // The service class is the screen's full class name plus "_PlaylistManager": a screen
        // class X needs a service X_PlaylistManager declared in the app, and a null from
        // resolveService means there is none.
        Intent intent = new Intent().setClassName(context, context.getClass().getName() + "_PlaylistManager");
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    public String getId()
    {
        return id;
    }

    public String getFolder()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getActivityClassName()
    {
        return activityClassName;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public int getCurrentTrack()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An index outside the items, such as 5 in a three-track list, clears the current track to
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        // -1 never counts as current, so no row is current when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int index = 0; index < items.size(); ++index)
        {
            // Returns the first match, so with duplicate items the earliest index wins.
            if (AudioItem.isSame(items.get(index), item))
            {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int index = 0; index < items.size(); ++index)
        {
            // A null uri never matches, and the first matching item wins.
            if (uri != null && uri.equals(items.get(index).getUri()))
            {
                return index;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // Only ids are compared; the tracks may differ.
        return other != null && AudioItem.equal(id, other.id);
    }

    public boolean hasSameOrder(Playlist other)
    {
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /**
     * Return true if the other is the same playlist with the same tracks in the same order
     */
    public boolean isIdentical(Playlist other)
    {
        // Because order has one entry per item, equal orders also mean equal item counts, so the
        // loop below stays within the other playlist's items.
        if (!isSamePlaylist(other) || !hasSameOrder(other) || other.currentIndex != currentIndex)
        {
            return false;
        }
        for (int index = 0; index < items.size(); ++index)
        {
            if (!AudioItem.isSame(items.get(index), other.items.get(index)))
            {
                return false;
            }
        }
        return true;
    }

    public ShuffleMode getShuffleMode()
    {
        return shuffleMode;
    }

    /**
     * Set the shuffle mode; a playlist that turns to shuffle gets a new order of play
     */
    public void setShuffleMode(ShuffleMode mode)
    {
        // Only a change into SHUFFLE reshuffles. Setting SHUFFLE again keeps the present order,
        // and other modes leave order alone because itemAt ignores it outside shuffle.
        boolean turnsOn = mode == ShuffleMode.SHUFFLE && shuffleMode != ShuffleMode.SHUFFLE;
        // The mode must be set before shuffle runs, because playPosition looks the current track
        // up through order only in SHUFFLE mode.
        shuffleMode = mode;
        if (turnsOn)
        {
            shuffle();
        }
    }

    public RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
    }

    public PlaybackState getPlayerState()
    {
        return playerState;
    }

    public void setPlayerState(PlaybackState state)
    {
        playerState = state;
    }

    /**
     * Put the tracks in a new random order of play that starts with the current track
     */
    public void shuffle()
    {
        prepare();
        // Fisher-Yates: each position from the end swaps with a random position at or before it,
        // so every permutation is equally likely.
        for (int index = order.length - 1; index > 0; --index)
        {
            int other = random.nextInt(index + 1);
            int swap = order[index];
            order[index] = order[other];
            order[other] = swap;
        }
        // The current track is then swapped to the front. With current 2 and order [3,0,2,1],
        // position 2 holds it and the order becomes [2,0,3,1]; with no current track start is -1
        // and nothing moves.
        int start = playPosition();
        if (start > 0)
        {
            int swap = order[0];
            order[0] = order[start];
            order[start] = swap;
        }
    }

    // Position of the current track in the order of play, or -1
    private int playPosition()
    {
        // Linear search through itemAt. In sequential mode the answer is currentIndex itself, and
        // it is -1 when there is no current track.
        for (int position = 0; position < order.length; ++position)
        {
            if (itemAt(position) == currentIndex)
            {
                return position;
            }
        }
        return -1;
    }

    // Item at a position in the order of play; sequential unless shuffling
    private int itemAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Move to the next track. At the end of a track a single track repeats; past the last track
     * play goes back to the first only when all tracks repeat.
     * 
     * @return The new current index, or -1 when there is no next track
     */
    public int next(AdvanceMode mode)
    {
        // An empty list has no next track, even with ALL_TRACKS.
        if (items.isEmpty())
        {
            return -1;
        }
        // Only automatic advancing repeats a single track; any other AdvanceMode moves on under
        // ONE_TRACK as under OFF.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return currentIndex;
        }
        // With no current track playPosition is -1, so play starts at position 0. Example, SHUFFLE
        // with order [2,0,3,1] and current 3: position 2+1=3 gives item 1. From item 1, position 4
        // is past the end, giving item 2 under ALL_TRACKS and -1 otherwise.
        int position = playPosition() + 1;
        if (position >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                // currentIndex is left unchanged when -1 is returned.
                return -1;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    /**
     * Move to the previous track; before the first track play goes to the last only when all
     * tracks repeat
     * 
     * @return The new current index, or -1 when there is no previous track
     */
    public int previous()
    {
        // With no current track the position is -2, so under ALL_TRACKS play goes to the last
        // position and otherwise -1 is returned with the current index untouched.
        int position = playPosition() - 1;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
            {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must be the read order in CREATOR; changing one needs the same change in
        // the other.
        out.writeString(id);
        out.writeString(title);
        out.writeString(description);
        out.writeString(activityClassName);
        out.writeTypedList(items);
        out.writeIntArray(order);
        out.writeInt(currentIndex);
        out.writeString(shuffleMode.name());
        out.writeString(repeatMode.name());
        out.writeString(playerState.name());
    }
}
