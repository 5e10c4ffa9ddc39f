package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a cached audio file by its path. */
public class CacheTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public CacheTrackInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; any others are ignored.
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (final RuntimeException e) {
            // No file at the path, or one the retriever cannot read.
            e.printStackTrace();
            // A null reaches the callback when the tags could not be read.
            return null;
        } finally {
            // The retriever is released on every path, including after a failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
