package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: it runs off the UI thread and hands its result to its listener on the UI
 * thread. The activity keeps the running lookup so that it can cancel it; a cancelled lookup
 * hands on nothing.
 *
 * @param <Params> what the lookup reads: a stream's address, an asset's descriptor or a file path
 * @param <Result> what it gives: the stream server's statistics or the file's tags
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the retriever's data source. Tags the file lacks read as "". */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        // In the order of the TrackInfo constructor: title, artist, album, year, genre.
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        // null for a tag the file lacks. The retriever needs its data source set first.
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Frees the retriever's native resources. */
    static void release(final MediaMetadataRetriever retriever) {
        // Caught here so callers can release in a finally without handling it; a failure is only
        // printed.
        try {
            retriever.release();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
