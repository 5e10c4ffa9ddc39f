package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/** One entry of the audio cache: the cached file of an item URI and its state. */
public class CacheItem {

    /** States of a cached item: its download, and its playback as the lists show it. */
    public enum CacheState {
        /**
         * Download and playback states share one enum, so an item shows only one of them at a
         * time.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * Empty while the item has no file in the cache.
     */
    public String path = "";
    public int size;
    /** The file was downloaded in full. */
    public boolean complete;
    public CacheState state = CacheState.NONE;

    /** An item that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
