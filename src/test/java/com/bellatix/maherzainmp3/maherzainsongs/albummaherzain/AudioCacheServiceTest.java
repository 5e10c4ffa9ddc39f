/*
 * Tests the audio cache by driving AudioCacheService through start intents and its binder, then
 * running by hand each service it starts: FileDownloader, AudioCacheSaver and AudioCacheLoader. A
 * loopback HttpServer serves a 40000-byte song, an HTML page, a 404, and a slow song that stalls
 * halfway until the release latch opens. A receiver registered in setUp collects every cache
 * broadcast into heard. Downloads run on worker threads, so await() alternates main-looper idling
 * with short sleeps until a matching broadcast arrives.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache, driven through AudioCacheService's intents and binder and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys; FROM_URI, TO_PATH, FILE, FILENAME, STATUS and others are appended
     * to it.
     */
    private static final String EXTRA = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.extra.";
    /**
     * 40000 bytes, all set to 7 in setUp; downloads are compared against it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Broadcasts as they arrive; await() removes the ones it returns, and statusChanges() reads
     * what is left.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Holds the slow response at its halfway point until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    /**
     * Accept header of the last song request; it is written on a server thread and read on the
     * test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * Incremented for every startCommand, so each start carries a new id, as the system gives.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {AudioCacheService.DOWNLOADED, AudioCacheService.DOWNLOADING,
                AudioCacheService.SAVED, AudioCacheService.LOADED, AudioCacheService.ERROR,
                AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.DELETED, AudioCacheService.STATUS_CHANGE}) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match, since a filter must hold every
        // category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                AudioCacheServiceTest.this.heard.add(intent);
            }
        }, filter);

        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A thread per request, so the stalled slow handler can not hold up other requests.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/song.mp3", exchange -> {
            this.accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, 200, "audio/mpeg", SONG);
        });
        // A 10-byte HTML body, sent where audio is expected.
        this.server.createContext("/page.html", exchange -> reply(exchange, 200, "text/html; charset=utf-8", new byte[10]));
        this.server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "text/plain", new byte[1]));
        this.server.createContext("/slow.mp3", exchange -> {
            // Half the song, then the rest once the test lets it go.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced, so the client keeps waiting for the second half
            // instead of ending early.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                // Waits up to 10 s; after that the rest is sent even if nobody released the latch.
                this.release.await(10, TimeUnit.SECONDS);
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        this.server.start();
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting, so its thread ends before the server stops.
        this.release.countDown();
        this.server.stop(0);
    }

    private static void reply(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /** Creates the cache service, starts it with START and returns it as its binder hands it out. */
    @SuppressWarnings("unchecked")
    private ServiceController<AudioCacheService> startCache() {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        // create() must run before the START intent and before onBind, since both use the created
        // service.
        controller.create();
        send(controller, new Intent(AudioCacheService.START));
        final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // The binder must point at this very instance, so the tests can call it directly as a
        // bound client would.
        assertTrue(binder.serviceRef.get() == controller.get());
        return controller;
    }

    private void send(final ServiceController<? extends Service> controller, final Intent intent) {
        // Both the cache service and the services it starts are fed through this method, which
        // keeps start ids rising across all of them.
        controller.withIntent(intent).startCommand(0, ++this.startId);
    }

    private static Intent action(final String action, final String extra, final String value) {
        return new Intent(action).putExtra(EXTRA + extra, value);
    }

    /** Runs the service that the app started last as its own instance; it must be of the class given. */
    private <T extends Service> ServiceController<T> runStarted(final Class<T> serviceClass, final String fileName) {
        // Takes the oldest queued start, asserts its class and, when given, its FILENAME extra,
        // then creates that service with the same intent and starts it.
        final Intent intent = shadowOf(this.app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        if (fileName != null) {
            assertEquals(fileName, intent.getStringExtra(EXTRA + "FILENAME"));
        }
        final ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        send(controller, intent);
        return controller;
    }

    /** The first broadcast of the action not yet taken, waiting for the worker threads. */
    private Intent await(final String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; each round runs the main looper so receivers get
        // pending broadcasts before the list is searched.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (final Intent intent : this.heard) {
                if (action.equals(intent.getAction())) {
                    // Removing the match lets a later await for the same action find the next
                    // broadcast; the loop returns at once, so the list is not iterated after the
                    // change.
                    this.heard.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action);
        return null;
    }

    private List<String> statusChanges(final String uri) {
        final List<String> states = new ArrayList<>();
        for (final Intent intent : this.heard) {
            // Keeps STATUS_CHANGE broadcasts for this address only, in arrival order.
            if (AudioCacheService.STATUS_CHANGE.equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThereThenDeletesIt() throws Exception {
        final ServiceController<AudioCacheService> controller = startCache();
        final AudioCacheService service = controller.get();
        final List<CacheState> told = new ArrayList<>();
        // The listener records every state change of the service, in order.
        service.setListener((uri, status) -> told.add(status));
        final String uri = url("/song.mp3");

        // AUTOPLAY is set only to check that it comes back unchanged on DOWNLOADED.
        send(controller, action(AudioCacheService.DOWNLOAD, "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
        // The download happens only once the test runs the FileDownloader that the service
        // started.
        runStarted(FileDownloader.class, null);
        final Intent downloaded = await(AudioCacheService.DOWNLOADED);
        final String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The downloader asked the server for any audio type.
        assertEquals("audio/*", this.accept);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(uri));
        // The listener and the broadcasts show the same three states in the same order.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), told);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));

        // Asked again, the file in the cache is announced and nothing is downloaded.
        send(controller, action(AudioCacheService.DOWNLOAD, "FROM_URI", uri));
        assertEquals(path, await(AudioCacheService.ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
        // No second downloader was started for a file already in the cache.
        assertNull(shadowOf(this.app).getNextStartedService());

        send(controller, action(AudioCacheService.DELETE, "FROM_URI", uri));
        assertEquals(path, await(AudioCacheService.DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting returns the entry to READY rather than removing it.
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void downloadFailuresReportErrorsAndLeaveNoFile() throws Exception {
        final ServiceController<AudioCacheService> controller = startCache();
        final AudioCacheService service = controller.get();
        // A missing file, and a page where audio was asked for (the HTML is not kept as a track).
        for (final String[] failure : new String[][] {{"/missing.mp3", "404"}, {"/page.html", "text/html"}}) {
            final String uri = url(failure[0]);
            send(controller, action(AudioCacheService.DOWNLOAD, "FROM_URI", uri));
            runStarted(FileDownloader.class, null);
            final Intent error = await(AudioCacheService.ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            final String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(failure[1]));
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            // Neither the final file nor its .part file is left behind.
            assertFalse(new File(service.getPath(uri) + ".part").exists());
        }
    }

    @Test
    public void withoutWritableStorageNothingIsDownloadedOrDeleted() {
        // Read-only storage makes the cache refuse writes, so nothing is queued and no service
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        final AudioCacheService service = startCache().get();
        final String uri = url("/song.mp3");
        assertFalse(service.download(uri, false, false));
        assertFalse(service.contains(uri));
        assertNull(shadowOf(this.app).getNextStartedService());

        // The entry is marked downloaded by hand; the refused delete must leave that mark in
        // place.
        service.setComplete(uri, true);
        assertFalse(service.delete(uri));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void cancellingARunningDownloadKeepsNoFile() throws Exception {
        final ServiceController<AudioCacheService> controller = startCache();
        final AudioCacheService service = controller.get();
        final String uri = url("/slow.mp3");
        send(controller, action(AudioCacheService.DOWNLOAD, "FROM_URI", uri));
        final ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class, null);
        // DOWNLOADING arrives while the server is stalled halfway, and it gives the path the file
        // would take.
        final String path = await(AudioCacheService.DOWNLOADING).getStringExtra(EXTRA + "TO_PATH");

        service.cancelDownload(uri);
        // Cancelling starts FileDownloader again with a cancel intent, which goes to the running
        // downloader rather than a new one.
        final Intent cancel = shadowOf(this.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        send(downloader, cancel);
        // Releasing the server lets the stalled read end, so the downloader can act on the cancel;
        // the loop then polls for up to about 10 s.
        this.release.countDown();
        for (int n = 0; n < 1000 && service.getStatus(uri) != CacheState.CANCELLED; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        final ServiceController<AudioCacheService> first = startCache();
        final String uri = url("/song.mp3");
        // Path, completion, size 7 and state are set directly, so the load can be checked field by
        // field.
        first.get().setPath(uri, "/music/song.mp3");
        first.get().setComplete(uri, true);
        first.get().setSizeAndStatus(uri, 7, CacheState.DOWNLOADED);
        send(first, action(AudioCacheService.SAVE_CACHE, "FILENAME", "Audio236373_cache.dat"));
        runStarted(AudioCacheSaver.class, "Audio236373_cache.dat");
        // SAVED carries the file name that was written.
        assertEquals("Audio236373_cache.dat", await(AudioCacheService.SAVED).getStringExtra(EXTRA + "FILENAME"));

        // A second service with its own map, filled only by the load.
        final ServiceController<AudioCacheService> second = startCache();
        send(second, action(AudioCacheService.LOAD_CACHE, "FILENAME", "Audio236373_cache.dat"));
        runStarted(AudioCacheLoader.class, "Audio236373_cache.dat");
        await(AudioCacheService.LOADED);
        final CacheItem item = second.get().getItem(uri);
        assertEquals("/music/song.mp3", item.path);
        assertTrue(item.complete);
        assertEquals(7, item.size);
        assertEquals(CacheState.DOWNLOADED, item.state);

        // The loaded map reports its changes too.
        second.get().setStatus(uri, CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds the broadcasts of both services: DOWNLOADED, then PLAYING after the load.
        assertEquals(Arrays.asList("DOWNLOADED", "PLAYING"), statusChanges(uri));
    }

    @Test
    public void openingAnotherCacheSavesTheOpenOneFirst() throws Exception {
        final AudioCacheService service = startCache().get();
        // The first cache was never saved: it opens empty, and is then the open one.
        service.openCache("Audio236377_cache.dat");
        runStarted(AudioCacheLoader.class, "Audio236377_cache.dat");
        await(AudioCacheService.LOADED);
        final String uri = url("/song.mp3");
        // This entry exists only in the first cache, so its absence later shows the second cache
        // replaced it.
        service.setComplete(uri, true);

        service.openCache("Audio236378_cache.dat");
        // Opening the second cache first saves the open one under its own name.
        runStarted(AudioCacheSaver.class, "Audio236377_cache.dat");
        // The loader starts only once the open cache is saved (the saver may be done already).
        assertTrue(shadowOf(this.app).peekNextStartedService() == null
                || this.heard.stream().anyMatch(intent -> AudioCacheService.SAVED.equals(intent.getAction())));
        // The saver's broadcast must come before the loader can be run.
        await(AudioCacheService.SAVED);
        runStarted(AudioCacheLoader.class, "Audio236378_cache.dat");
        assertEquals("Audio236378_cache.dat", await(AudioCacheService.LOADED).getStringExtra(EXTRA + "FILENAME"));
        // The map now holds the second cache, which was never written, so the entry is gone.
        assertFalse(service.contains(uri));
        // The first cache was written to the app's file storage with some content.
        assertTrue(this.app.getFileStreamPath("Audio236377_cache.dat").length() > 0);
    }

    @Test
    public void aFileThatWillNotGoIsReportedAndStaysCached() throws Exception {
        final ServiceController<AudioCacheService> controller = startCache();
        final AudioCacheService service = controller.get();
        final String uri = url("/song.mp3");
        // A directory that holds a file cannot be deleted.
        final File dir = new File(this.app.getCacheDir(), "held");
        // Creating the inside file's parents makes the held directory, which then is not empty.
        assertTrue(new File(dir, "inside").mkdirs());
        service.setPath(uri, dir.getPath());
        service.setComplete(uri, true);

        send(controller, action(AudioCacheService.DELETE, "FROM_URI", uri));
        final Intent error = await(AudioCacheService.ERROR);
        // The error names the path that could not be deleted, and the entry stays marked
        // downloaded.
        assertEquals(this.app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isDownloaded(uri));
        assertTrue(dir.exists());
    }
}
