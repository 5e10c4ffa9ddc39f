package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the statistics page of a live stream's server (the Shoutcast "7.html" page, at the root of
 * the stream's host) and reads it into a {@link LoadResult}. The page's body is one line of seven
 * comma-separated values: current listeners, server status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself hold commas).
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, LoadResult> {
    /** The server answered without statistics: an error page, or a server of another kind. */
    static final int ERROR_NO_STATISTICS = -1;
    /** The page could not be fetched: a bad address, no server there, or a broken connection. */
    static final int ERROR_UNREACHABLE = -2;
    /** The page has the seven values, but one of the six numbers is not a number. */
    static final int ERROR_MALFORMED = -3;

    private static final String STATUS_PAGE = "/7.html";
    /**
     * Applies to connecting and to each read on its own, so a slow page can take longer than 15
     * seconds in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Hears how a lookup ends, on the UI thread. */
    public interface PlaylistListener {
        /** The statistics; after {@link #onError}, {@link LoadResult#empty()}. */
        void onLoaded(LoadResult result);

        /**
         * Why the lookup gave no statistics, told before {@link #onLoaded}: one of the ERROR_ codes,
         * with the address of the stream whose statistics page was bad.
         */
        default void onError(final String html, final int code) {
        }
    }

    private final PlaylistListener listener;
    private String streamUrl;
    /**
     * Stays 0 unless fail sets one of the negative codes; onPostExecute reports an error only when
     * it is not 0.
     */
    private int errorCode;

    public RemoteTrackInfoTask(final PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(final String... streamUrls) {
        final String page;
        // Only the first address is looked up; it is kept for onError.
        this.streamUrl = streamUrls[0];
        try {
            // A malformed address throws MalformedURLException, an IOException, and so gives
            // ERROR_UNREACHABLE.
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), STATUS_PAGE).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A Shoutcast server sends the page to browsers and its stream to other clients.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return this.fail(ERROR_NO_STATISTICS);
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs after the body is read, and on the early return for a status other than 200
                // as well.
                connection.disconnect();
            }
        } catch (final IOException e) {
            return this.fail(ERROR_UNREACHABLE);
        }
        @SuppressWarnings("deprecation") // Html.fromHtml(String, int) needs API 24.
        final String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return this.fail(ERROR_NO_STATISTICS);
        }
        try {
            // Takes the page's values in the order 1, 0, 4, 2, 3, 5, 6: server status first, then
            // current listeners.
            return new LoadResult(number(values[1]), number(values[0]), number(values[4]), number(values[2]),
                    number(values[3]), number(values[5]), values[6].trim());
        } catch (final NumberFormatException e) {
            return this.fail(ERROR_MALFORMED);
        }
    }

    /**
     * Keeps the code for onPostExecute and gives the empty result that onLoaded then receives.
     */
    private LoadResult fail(final int code) {
        this.errorCode = code;
        return LoadResult.empty();
    }

    private static int number(final String value) {
        return Integer.parseInt(value.trim());
    }

    /** The stream's whole text, "" for none. */
    private static String read(final InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // read gives -1 only at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the server names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(final LoadResult result) {
        // The error is told first, so the listener knows it before it gets the empty result.
        if (this.errorCode != 0) {
            this.listener.onError(this.streamUrl, this.errorCode);
        }
        this.listener.onLoaded(result);
    }
}
