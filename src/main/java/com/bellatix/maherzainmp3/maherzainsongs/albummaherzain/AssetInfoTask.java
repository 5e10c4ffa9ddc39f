/*
 * Takes one asset descriptor, reads the track's tags from its byte range with a
 * MediaMetadataRetriever, and passes the result, or null when reading fails, to the callback.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file through its descriptor, which it closes when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this track out of the file the descriptor points into,
            // because an asset's descriptor can cover more than the asset itself.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            // The retriever cannot read the file.
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on success and on failure alike, so the descriptor the caller
            // opened is always closed here and must not be used again.
            release(retriever);
            try {
                descriptor.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
