/*
 * Exercises the background track-info tasks against controlled inputs: a loopback HTTP server for
 * the stream statistics page, and Robolectric's shadow metadata retriever for local files. Each
 * test gives a task the shared listener or callback. These assert that they run on the main looper
 * and append what they hear to one list. run() waits for the background work, drains the main
 * looper so that the results are delivered, and returns a copy of that list. serve() creates the
 * server, which is stopped after each test; a test that calls serve() again stops the previous
 * server first.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Ordered log of deliveries: a LoadResult; an error as the code followed by the page argument;
     * or a TrackInfo, which is null when the file could not be read.
     */
    private final List<Object> heard = new ArrayList<>();
    private HttpServer server;
    /**
     * User-Agent header of the latest request to the statistics page, captured by the handler for
     * the check in the statistics test.
     */
    private String userAgent;

    /** Records what the listener hears, and that it hears it on the UI thread. */
    private final RemoteTrackInfoTask.PlaylistListener listener = new RemoteTrackInfoTask.PlaylistListener() {
        @Override
        public void onLoaded(final LoadResult result) {
            // A failure here is thrown while run() idles the main looper, so it fails the test.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            TrackInfoTaskTest.this.heard.add(result);
        }

        @Override
        public void onError(final String html, final int code) {
            TrackInfoTaskTest.this.heard.add(code);
            TrackInfoTaskTest.this.heard.add(html);
        }
    };

    /**
     * Receives the tags read by the file-based tasks; a null argument is recorded as null.
     */
    private final TrackInfoCallback callback = info -> {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        this.heard.add(info);
    };

    @After
    public void stopServer() {
        if (this.server != null) {
            // Stopping with a zero delay closes the listener at once, so a later serve() can bind
            // a fresh port.
            this.server.stop(0);
        }
    }

    /** Starts a stream server on loopback whose 7.html answers with the status and page; gives the stream's address. */
    private String serve(final int status, final String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress(); a
        // backlog of 0 takes the default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the page is encoded once and
            // written in full before close().
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // Only /7.html is served, so any statistics the task gets must come from an address it
        // derives from this stream URL on the same host and port.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/;stream.mp3";
    }

    @SafeVarargs
    private final <P> List<Object> run(final TrackInfoTask<P, ?> task, final P... params) throws Exception {
        this.heard.clear();
        // get blocks the test thread until the background work ends and fails with a timeout after
        // 20 s; results posted to the main thread stay pending until the idle below.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned because heard is cleared at the start of the next run.
        return new ArrayList<>(this.heard);
    }

    @Test
    public void streamServerPageGivesItsStatistics() throws Exception {
        final String stream = this.serve(200, "<html><body>12,1,30,100,9,128,Band - Song, Part 2 &amp; More</body></html>");
        final List<Object> heard = this.run(new RemoteTrackInfoTask(this.listener), stream);
        assertEquals(1, heard.size());
        final LoadResult result = (LoadResult) heard.get(0);
        // Traced from the page: the fields in order are 12 current, 1 status, 30 peak, 100 max, 9
        // unique and 128 bitrate, and everything after the sixth comma is the title, with commas
        // kept and &amp; decoded.
        assertEquals(Arrays.asList(1, 12, 9, 30, 100, 128), Arrays.asList(result.serverStatus, result.currentListeners,
                result.uniqueListeners, result.peakListeners, result.maxListeners, result.bitrate));
        assertEquals("Band - Song, Part 2 & More", result.getSongTitle());
        // Shoutcast gives the page only to a browser.
        assertTrue(this.userAgent.startsWith("Mozilla"));
    }

    @Test
    public void pagesWithoutStatisticsGiveTheErrorCodeThenTheEmptyResult() throws Exception {
        // Each error names the stream whose statistics page was bad.
        String stream = this.serve(404, "<html><body>Not Found</body></html>");
        // A 404 and a page with no comma-separated fields both give code -1, with onError followed
        // by onLoaded(empty).
        assertEquals(Arrays.asList(-1, stream, LoadResult.empty()), this.run(new RemoteTrackInfoTask(this.listener), stream));
        this.server.stop(0);
        stream = this.serve(200, "<html><body>Icecast</body></html>");
        assertEquals(Arrays.asList(-1, stream, LoadResult.empty()), this.run(new RemoteTrackInfoTask(this.listener), stream));
        this.server.stop(0);
        stream = this.serve(200, "<html><body>12,1,many,100,9,128,Song</body></html>");
        // A non-numeric third field gives -3 instead, so a parse failure is told apart from
        // missing statistics.
        assertEquals(Arrays.asList(-3, stream, LoadResult.empty()), this.run(new RemoteTrackInfoTask(this.listener), stream));
        // The server is gone: nothing answers at its address.
        this.server.stop(0);
        // getAddress() still reports the old port after stop, so nothing listens at this address,
        // the connection fails and the code is -2.
        final List<Object> unreachable = this.run(new RemoteTrackInfoTask(this.listener),
                "http://127.0.0.1:" + this.server.getAddress().getPort() + "/");
        assertEquals(-2, unreachable.get(0));
        // assertSame shows that empty() returns one shared instance.
        assertSame(LoadResult.empty(), unreachable.get(2));
    }

    @Test
    public void assetFileGivesItsTags() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asset.mp3");
        // 64 zero bytes are enough, because the shadow retriever answers from the metadata
        // registered for the data source, not from the file content.
        Files.write(file.toPath(), new byte[64]);
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The data source must be built from the same descriptor, offset and length that the task
        // will pass, or the registered tags would not be found.
        final DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        final TrackInfo info = (TrackInfo) this.run(new AssetInfoTask(this.callback), asset).get(0);
        assertEquals(Arrays.asList("Artist", "Album", "2009", "Nasheed"),
                Arrays.asList(info.artist, info.album, info.year, info.genre));
    }

    @Test
    public void cachedFileGivesItsTagsAndMissingOnesAsEmpty() throws Exception {
        final String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        final TrackInfo info = (TrackInfo) this.run(new CacheTrackInfoTask(this.callback), path).get(0);
        // Keys that were never registered come back as empty strings, not null.
        assertEquals(Arrays.asList("Song", "Artist", "", "", ""),
                Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
    }

    @Test
    public void unreadableFileGivesNoTags() throws Exception {
        final String path = "/sdcard/missing.mp3";
        // The shadow throws when this path is set as the source, and the task delivers null to the
        // callback rather than failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException(path));
        assertNull(this.run(new CacheTrackInfoTask(this.callback), path).get(0));
    }
}
