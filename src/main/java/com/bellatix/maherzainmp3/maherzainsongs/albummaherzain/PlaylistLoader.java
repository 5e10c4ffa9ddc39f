package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * The audio cache: for each item URI, where its file is, how far it got and its state.
 * AudioCacheMap holds the entries; AudioCacheService fronts a map and keeps it saved.
 */
public interface PlaylistLoader {

    /** Told of each change of an item's cache state. */
    interface StatusListener {
        /**
         * Gets the URI of the item whose state changed, with its new state.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    /** The entry for the URI, or an empty item when there is none. */
    CacheItem getItem(String uri);

    /** The directory that cached files are written to. */
    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setSize(String uri, int size);

    /**
     * Sets the size and the state of the URI's entry in one call.
     */
    void setSizeAndStatus(String uri, int size, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean isComplete);

    /**
     * getItem gives an empty item for an unknown URI as well, so this is what tells a missing
     * entry apart.
     */
    boolean contains(String uri);

    /** Whether the URI's file was downloaded in full. */
    boolean isDownloaded(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** The path of the URI's cached file, or an empty string. */
    String getPath(String uri);

    /** The name the URI's file has in the cache directory. */
    String getFileName(String uri);

    /** A new path in the cache directory for the URI's file. */
    String createPath(String uri);
}
