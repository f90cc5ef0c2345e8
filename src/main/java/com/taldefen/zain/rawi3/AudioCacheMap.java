/*
 * Holds the cache state in memory. Setters go through item(), which creates entries, while getters
 * go through getItem(), which answers for unknown uris from a throwaway empty item and so never
 * grows the map. Only the HashMap is saved to file, and parcelling copies each entry field by
 * field. The listener travels with neither, so a map rebuilt from a parcel or a file reports
 * status changes only after setListener.
 */
package com.taldefen.zain.rawi3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from remote uri to CacheItem. It is Parcelable to travel in intents to
 * the saver and back from the loader. Every status set goes to the listener.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * Shared by every user of the field, so entries added through its setters are seen by all of
     * them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // alone misreads every later entry.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.fileName = in.readString();
                // The status travels by constant name, so renaming a CacheStatus constant breaks
                // reading.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                // Booleans travel as ints: 1 for completed, 0 otherwise.
                item.completed = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Serializable, the saver writes it to a file and the loader reads it back.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Receives every setStatus call; while it is null, status changes go unreported.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The item of the uri, added to the map if it is not there yet.
     */
    private CacheItem item(String localPath) {
        CacheItem item = items.get(localPath);
        if (item == null) {
            item = new CacheItem();
            items.put(localPath, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String localPath) {
        // An absent uri gets a new empty item, so changes made to the returned object for it are
        // not kept in the map.
        CacheItem item = items.get(localPath);
        return (item != null ? item : CacheItem.empty());
    }

    @Override
    public boolean hasItem(String localPath) {
        return items.containsKey(localPath);
    }

    @Override
    public String getFileName(String localPath) {
        return getItem(localPath).fileName;
    }

    @Override
    public CacheStatus getStatus(String localPath) {
        return getItem(localPath).status;
    }

    @Override
    public String getFilePath(String localPath) {
        return getItem(localPath).filePath;
    }

    /**
     * The app's cache folder on external storage.
     */
    @Override
    public String getCacheDirPath() {
        // With an external storage root of R this gives
        // R/Android/data/com.taldefen.zain.rawi3/cache, the package name coming from this class.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }

    @Override
    public boolean isDownloaded(String localPath) {
        return getItem(localPath).completed;
    }

    @Override
    public void setFilePath(String localPath, String filePath) {
        CacheItem item = item(localPath);
        item.filePath = filePath;
        // The name is the last part of the path: /x/cache/a.mp3 gives a.mp3.
        item.fileName = new File(filePath).getName();
    }

    @Override
    public void setProgress(String localPath, int progress) {
        // Creates the entry if needed but, unlike setStatus, does not notify the listener.
        item(localPath).progress = progress;
    }

    @Override
    public void setProgress(String localPath, int progress, CacheStatus status) {
        setProgress(localPath, progress);
        setStatus(localPath, status);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStatus(String localPath, CacheStatus status) {
        // The listener hears every call, even one that sets the status an item already has.
        item(localPath).status = status;
        if (listener != null)
            listener.onStatusChanged(localPath, status);
    }

    @Override
    public void setCompleted(String localPath, boolean completed) {
        item(localPath).completed = completed;
    }

    /**
     * A file in the cache folder named by the uri's hash and last path segment, so that uris
     * ending alike do not share a file.
     */
    @Override
    public String createFilePath(String localPath) {
        // A hash of -1 and a last segment song.mp3 give ffffffff-song.mp3, because a negative hash
        // prints as eight hex digits.
        String name = Integer.toHexString(localPath.hashCode()) + "-" + Uri.parse(localPath).getLastPathSegment();
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first so that createFromParcel knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeString(item.fileName);
            // Each item needs a non-null status here, since its name is written.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.completed ? 1 : 0);
        }
    }
}
