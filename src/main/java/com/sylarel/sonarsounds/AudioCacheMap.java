/*
 * Keeps the cache entries in memory as a LinkedHashMap from URI string to CacheItem, so iteration
 * and parcel order follow first insertion. Every setter goes through track, which stores an empty
 * item for an unknown URI. The getters go through getItem, which answers a fresh item without
 * storing it. writeToParcel and CREATOR define the byte form that AudioCacheSaver writes and
 * AudioCacheLoader reads back.
 */
package com.sylarel.sonarsounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by URI. An entry counts as cached while its file is marked downloaded. The
 * files live in a folder of the temporary directory, which Android sets to the app's cache folder,
 * so the map needs no Context.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Returns the stored item, first inserting an empty one, so any setter creates the entry and
     * makes isTracked true from then on.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown URI gets a new, unstored item with an empty path, status NONE, progress 0 and
        // downloaded false, so writes to it are lost.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Worked out again on each call from the java.io.tmpdir property, and the folder is not
        // created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The listener hears of each change of status, not of a status set again.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = track(uri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setPath(String uri, String path) {
        track(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    @Override
    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getDisplayName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * A path in the cache folder that no file holds yet, ending in the URI's display name.
     */
    @Override
    public String getTempPath(String uri) {
        File file;
        // Each try joins a random UUID, an underscore and the display name, as in <uuid>_a.mp3,
        // and retries while a file by that name exists; nothing is created.
        do {
            file = new File(getCacheDirPath(), UUID.randomUUID() + "_" + getDisplayName(uri));
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the count, then for each entry its key, path, status name, progress and
        // downloaded as 0 or 1; CREATOR must read the same fields in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The listener is not part of the parcel, so a rebuilt map has none until setListener
            // is called.
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less gives an empty map, a repeated key overwrites the earlier
            // fields, and valueOf throws on a status name that no constant has.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.track(in.readString());
                item.path = in.readString();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
