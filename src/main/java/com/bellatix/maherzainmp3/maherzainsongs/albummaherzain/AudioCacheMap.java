/*
 * Keeps per-URI entries (path, size, complete flag and state) in a HashMap guarded by this
 * object's monitor and serves them through the PlaylistLoader methods. Every setter makes an entry
 * on first use through entry, while the getters fall back to CacheItem.empty() without adding one.
 * The parcel and stream forms share one layout: a count, then for each entry its URI, path, size,
 * complete flag and state name. createFromParcel and read therefore mirror writeToParcel and
 * write. Only real status changes reach the registered StatusListener.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by item URI. It travels between AudioCacheService and the services
 * that save and load it as a parcel, and is stored in its cache file by write and read.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads back exactly what writeToParcel wrote, in the same order; an unknown state name makes
     * valueOf throw IllegalArgumentException.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // A count of 0 or below adds no entries, and a repeated URI keeps the last entry read
            // because put replaces.
            for (int n = in.readInt(); n > 0; n--) {
                final CacheItem item = new CacheItem();
                final String uri = in.readString();
                item.path = in.readString();
                item.size = in.readInt();
                item.complete = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keyed by item URI and touched only under this object's lock, except in the two decoders,
     * which fill a fresh local map.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Set without the lock and read once per setStatus call.
     */
    private StatusListener listener;

    /** The cache file's contents, as write stored them. */
    public static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // As in createFromParcel, a zero or negative count yields an empty map and a duplicate URI
        // keeps its last entry.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = new CacheItem();
            final String uri = in.readUTF();
            item.path = in.readUTF();
            item.size = in.readInt();
            item.complete = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            map.items.put(uri, item);
        }
        return map;
    }

    /** Stores the entries in the cache file. */
    public synchronized void write(final DataOutputStream out) throws IOException {
        // Count and entries are written under one lock, so the count always matches the entries
        // that follow.
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            // writeUTF takes at most 65535 encoded bytes per string, so a longer URI or path
            // throws UTFDataFormatException.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.complete);
            out.writeUTF(item.state.name());
        }
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.size);
            // The flag goes out as 1 or 0, and createFromParcel treats any nonzero value as true.
            out.writeInt(item.complete ? 1 : 0);
            out.writeString(item.state.name());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The URI's entry, made when it has none. */
    private CacheItem entry(final String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = this.items.get(uri);
        // A URI without an entry gets CacheItem.empty() and is not added, so contains stays false
        // for it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Resolved again on each call under the external storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bellatix.maherzainmp3.maherzainsongs.albummaherzain/cache/audio").getPath();
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(final String uri, final int size) {
        entry(uri).size = size;
    }

    @Override
    public void setSizeAndStatus(final String uri, final int size, final CacheItem.CacheState status) {
        // Each call takes the lock on its own, so the pair is not one atomic step; only the status
        // part can notify the listener.
        setSize(uri, size);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheState status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = entry(uri);
            // Reference comparison is exact for enum constants.
            changed = item.state != status;
            item.state = status;
        }
        // The listener hears of real changes only, outside the lock.
        final StatusListener statusListener = this.listener;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(final String uri, final String path) {
        // writeUTF in write cannot take null, so a null path is kept as the empty string.
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setComplete(final String uri, final boolean isComplete) {
        entry(uri).complete = isComplete;
    }

    @Override
    public synchronized boolean contains(final String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(final String uri) {
        // For a URI with no entry, this and the two getters below report what CacheItem.empty()
        // holds.
        return getItem(uri).complete;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(final String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getPath(final String uri) {
        return getItem(uri).path;
    }

    /** The last segment of the URI's path, made safe and unique by the URI's hash. */
    @Override
    public String getFileName(final String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", uri.hashCode(), name);
    }

    @Override
    public String createPath(final String uri) {
        // Only builds the path; neither the directory nor the file is created.
        return new File(getCacheDirectory(), getFileName(uri)).getPath();
    }
}
