/*
 * Immutable track record that AudioService and the playlist pass around, with all fields set once
 * in the constructor. It moves between components as a Parcelable whose seven fields are written
 * and read in one fixed order. Its type decides how AudioService opens the track and whether it
 * counts as a link or as downloadable.
 */
package com.taldefen.zain.rawi3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist
 */
public class AudioItem implements Parcelable
{
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the reads follow the constructor's order,
            // which matches writeToParcel.
            return new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    private final String uri;

    private final String title;

    private final String description;

    private final StreamType type;

    private final String artist;

    private final String album;

    private final String year;

    public AudioItem(String uri, String title, String description, StreamType type, String artist, String album, String year)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Return true if both items are there and have the same uri and title
     */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Description, type, artist, album and year are ignored, so two items that differ only
        // there count as the same.
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    /**
     * Two nulls are equal; null against a value is not.
     */
    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public String getUri()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public StreamType getType()
    {
        return type;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getYear()
    {
        return year;
    }

    public boolean isAsset()
    {
        return type == StreamType.ASSET;
    }

    /**
     * A link is a remote uri that can be shared
     */
    public boolean isLink()
    {
        // ASSET and any other type are not links.
        return type == StreamType.DOWNLOAD || type == StreamType.STREAM;
    }

    public boolean isDownloadable()
    {
        return type == StreamType.DOWNLOAD;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must not be null, since its name is written.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
