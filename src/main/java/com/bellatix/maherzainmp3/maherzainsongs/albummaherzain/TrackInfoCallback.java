package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/** Hears the result of an {@link AssetInfoTask} or a {@link CacheTrackInfoTask}, on the UI thread. */
public interface TrackInfoCallback {
    /** The file's tags, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
