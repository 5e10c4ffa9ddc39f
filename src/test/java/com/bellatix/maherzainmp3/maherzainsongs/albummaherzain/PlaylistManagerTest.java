/*
 * Runs each test once per album, against that album's PlaylistManager IntentService found by class
 * name. The tests call its onHandleIntent through reflection, so each request completes on the
 * calling thread. A loopback HttpServer, set as the JVM's HTTP proxy, answers with an RSS feed, an
 * M3U or a PLS body chosen by path suffix. Outcomes are read from three places: broadcasts
 * recorded by the shadow application, the STATUS string in the manager's shared preferences, and
 * the manager's static current playlist. setUp builds the service and server before each test, and
 * tearDown clears the proxy properties and stops the server.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each album's PlaylistManager as the album screen drives it: LOAD (fresh, stale, not found),
 * EXPAND from the album's arrays (its web sources served by a loopback server that the JVM's
 * HTTP proxy setting points at), SAVE, and CANCEL, each told by the broadcasts its code sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot; e.g. the LOAD action becomes P + "Audio236372.PlaylistManager.action.LOAD",
     * while the extra keys under EXTRA carry no album name.
     */
    private static final String P = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * Thirteen album names, Audio236372 through Audio236385 without 80; name = "{0}" labels each
     * run with its album.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums() {
        final List<Object[]> albums = new ArrayList<>();
        for (final String n : "72 73 74 75 76 77 78 79 81 82 83 84 85".split(" ")) {
            albums.add(new Object[] { "Audio2363" + n });
        }
        return albums;
    }

    private final String album;
    private Application app;
    private IntentService manager;
    private HttpServer server;
    /**
     * Counted down on each request, so it opens at the first one; a test waits on it to know that
     * an expansion has reached the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile. When
     * null the server answers at once; otherwise each request waits up to 10 s for it.
     */
    private volatile CountDownLatch hold;

    public PlaylistManagerTest(final String album) {
        this.album = album;
    }

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Only onCreate runs here; no intent is delivered, so tests drive the service themselves.
        this.manager = (IntentService) Robolectric.buildIntentService(
                Class.forName(P + this.album + "_PlaylistManager").asSubclass(IntentService.class))
                .create().get();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requested.countDown();
            if (null != this.hold) {
                try {
                    this.hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            final String path = exchange.getRequestURI().getPath();
            // A path ending in .xml gets FEED and one ending in .m3u gets M3U; anything else, such
            // as /x.pls, gets PLS.
            final String body = path.endsWith(".xml") ? FEED : path.endsWith(".m3u") ? M3U : PLS;
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try {
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                // The client went away (a cancelled expansion).
            }
            exchange.close();
        });
        this.server.start();
        // Plain HTTP URLs in the albums' arrays, such as example.com hosts, are sent to this
        // server instead of the network; the handler sees the original URL's path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // Drops broadcasts sent while the service was created, so lastBroadcast sees only those
        // from the test.
        shadowOf(this.app).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
    }

    /**
     * The second item is a PDF enclosure; expectedTypes counts one REMOTE_FILE per feed, so only
     * the audio enclosure should become a track.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"/media/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes</title><enclosure url=\"/notes.pdf\" type=\"application/pdf\"/></item>"
            + "</channel></rss>";
    /**
     * One relative file entry with length 123 and one live stream with length -1; expectedTypes
     * expects them as REMOTE_FILE then LIVE_STREAM.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:123,Song A\nsong-a.mp3\n\n#EXTINF:-1,Radio\n"
            + "http://radio.example.com:8000/live\n";
    /**
     * A single entry with Length1=-1, expected as one LIVE_STREAM.
     */
    static final String PLS = "[playlist]\nFile1=http://radio.example.com:8000/one\nTitle1=Station\n"
            + "Length1=-1\nNumberOfEntries=1\n";

    @Test
    public void loadsASavedPlaylistFreshStaleOrNotFound() throws Exception {
        final String filename = this.album + "_playlist.json";
        // No file has been saved yet, so the load must report NOT_FOUND in the broadcast's STATUS
        // extra.
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename));
        assertEquals(PlaylistStatus.NOT_FOUND.name(),
                lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        final Playlist saved = playlist("saved");
        new Playlist.PlaylistFileStore(saved).save(this.app, filename);
        // 86400000 ms is one day; the file was just saved, so it is within the age limit and loads
        // as FRESH.
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertNotNull(lastBroadcast("PLAYLIST_LOADED"));
        assertTrue(saved.isEqualTo(current()));
        assertEquals(PlaylistStatus.FRESH, status());

        // Backdating the file by two days puts it past the one-day limit, so it is reported STALE.
        // Broadcasts are cleared first so the earlier LOADED broadcast is not picked up.
        assertTrue(this.app.getFileStreamPath(filename)
                .setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        shadowOf(this.app).clearBroadcastIntents();
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.STALE.name(),
                lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheAlbumsTracksAndSavesThem() throws Exception {
        // Seeds the static playlist with id "album"; the expansion must keep that id, as the
        // PLAYLIST_ID check shows.
        setCurrent(playlist("album"));
        final String filename = this.album + "_playlist.json";
        handle("EXPAND", expandExtras(this.album).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("album", lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(lastBroadcast("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, status());
        final Playlist expanded = current();
        assertEquals(expectedTypes(), types(expanded));
        // A fresh store read back from the file, so the saved copy is compared with the one in
        // memory.
        final Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(this.app, filename);
        assertTrue(expanded.isEqualTo(store.read(this.app)));
        if (this.album.equals("Audio236376")) {
            // An M3U entry is relative to the list's own address.
            assertEquals("http://media.example.com/audio236376/song-a.mp3", expanded.getUri(1));
            assertEquals("Song A", expanded.getItem(1).title);
        }
    }

    @Test
    public void expandingAfterACancelIsReportedCancelled() throws Exception {
        setCurrent(playlist("album"));
        // CANCEL is sent before any expansion starts; the EXPAND after it must still end
        // cancelled.
        this.manager.onStartCommand(action("CANCEL"), 0, 1);
        handle("EXPAND", expandExtras(this.album));
        final Intent error = lastBroadcast("ERROR");
        assertEquals("album", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Exactly one broadcast, the ERROR: neither EXPANDED nor SAVED may follow a cancel.
        assertEquals(1, shadowOf(this.app).getBroadcastIntents().size());
    }

    @Test
    public void aCancelStopsAnExpansionWaitingOnTheServer() throws Exception {
        // Set before the worker starts, so the server blocks right after counting down requested.
        this.hold = new CountDownLatch(1);
        setCurrent(playlist("album"));
        // A separate thread, because handle blocks until the fetch returns; the checked exception
        // is wrapped because a Runnable cannot throw it.
        final Thread worker = new Thread(() -> {
            try {
                // Album 236373's tracks hold a podcast feed, which the server holds back.
                handle("EXPAND", expandExtras("Audio236373"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        // Waits up to 5 s for the server to receive the request, so the cancel lands mid-fetch.
        assertTrue(this.requested.await(5, TimeUnit.SECONDS));
        this.manager.onStartCommand(action("CANCEL"), 0, 1);
        // hold is still closed, and the server would wait up to 10 s; a worker that ended within 3
        // s was stopped by the cancel.
        worker.join(3000);
        // The cancel cut the fetch off: the expansion ended while the server still held back.
        assertFalse(worker.isAlive());
        // Releases the blocked handler; its write to the dropped client fails and is caught there.
        this.hold.countDown();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Resource names follow "<arrays>_track_<kind>": FILES gives Audio236373_track_files, and
     * TRACK_TYPES lowercases to track_types and then loses "track_", giving
     * Audio236373_track_types. getIdentifier returns 0 for a name that does not exist.
     */
    private Intent expandExtras(final String arrays) {
        final Resources res = this.app.getResources();
        final Intent extras = new Intent();
        for (final String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            final String name = arrays + "_track_" + kind.toLowerCase().replace("track_", "");
            extras.putExtra(EXTRA + kind + "_RES_ID", res.getIdentifier(name, "array", this.app.getPackageName()));
        }
        return extras;
    }

    /** The kinds of the album's tracks once its web sources are replaced by what they list. */
    private List<String> expectedTypes() {
        final List<String> expected = new ArrayList<>();
        for (final String token : this.app.getResources().getStringArray(this.app.getResources()
                .getIdentifier(this.album + "_track_types", "array", this.app.getPackageName()))) {
            final AudioItem.TrackType type = AudioItem.TrackType.fromToken(token);
            // Maps each web source to what the server's body for it yields: a feed gives its one
            // audio enclosure, an M3U gives a file and a stream, and a PLS gives one stream; any
            // other type stays as is.
            if (type == AudioItem.TrackType.PODCAST_FEED) {
                expected.add("REMOTE_FILE");
            } else if (type == AudioItem.TrackType.M3U_PLAYLIST) {
                expected.addAll(Arrays.asList("REMOTE_FILE", "LIVE_STREAM"));
            } else if (type == AudioItem.TrackType.PLS_PLAYLIST) {
                expected.add("LIVE_STREAM");
            } else {
                expected.add(type.name());
            }
        }
        return expected;
    }

    /**
     * Type names in playlist order, so an order mismatch also fails the comparison.
     */
    private static List<String> types(final Playlist playlist) {
        final List<String> types = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            types.add(playlist.getItem(i).type.name());
        }
        return types;
    }

    /**
     * A one-track asset playlist; the id is what expansion and identity checks compare.
     */
    private static Playlist playlist(final String id) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
        return builder.addTracks(new String[] { "tone.wav" }, new String[] { "Tone" },
                new String[] { "" }, new String[] { "asset" }).build();
    }

    private Intent action(final String name) {
        return new Intent(P + this.album + ".PlaylistManager.action." + name);
    }

    /**
     * onHandleIntent is protected, so it is called through reflection and runs synchronously.
     * getDeclaredMethod looks only at the concrete class, so each manager must declare the method
     * itself.
     */
    private void handle(final String name, final Intent extras) throws Exception {
        final Method onHandleIntent = this.manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(this.manager, action(name).putExtras(extras));
    }

    /**
     * Scans every recorded broadcast and keeps the last matching one, failing with "<name>
     * broadcast" if none matched.
     */
    private Intent lastBroadcast(final String name) {
        Intent last = null;
        for (final Intent intent : shadowOf(this.app).getBroadcastIntents()) {
            if ((P + this.album + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull(name + " broadcast", last);
        return last;
    }

    /**
     * A missing STATUS reads as "UNKNOWN", which valueOf needs to be a PlaylistStatus constant.
     */
    private PlaylistStatus status() {
        return PlaylistStatus.valueOf(this.app.getSharedPreferences(P + this.album + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }

    private Playlist current() throws Exception {
        // A null receiver works because the accessor is static.
        return (Playlist) staticMethod("get").invoke(null);
    }

    private void setCurrent(final Playlist playlist) throws Exception {
        staticMethod("set").invoke(null, playlist);
    }

    /** The manager's static getter or setter of its playlist (getCurrentPlaylist or getPlaylist). */
    private Method staticMethod(final String prefix) {
        // Returns the first declared method whose name matches either form, e.g.
        // getCurrentPlaylist or getPlaylist for "get".
        for (final Method method : this.manager.getClass().getDeclaredMethods()) {
            if (method.getName().equals(prefix + "CurrentPlaylist") || method.getName().equals(prefix + "Playlist")) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(prefix + " playlist");
    }
}
