package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.os.Environment;

/** What the audio cache may do now: cached files live on external storage. */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Files may be downloaded into, and deleted from, the cache: the storage is writable. */
    public static boolean isAllowed() {
        // MEDIA_MOUNTED is the read-write state. A read-only mount allows playing cached files but
        // not downloading or deleting them.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be played: the storage is readable. */
    public static boolean isCacheEnabled() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued items are downloaded without being asked again, whenever downloads are allowed. */
    public static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}
