package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tests of the written album screens share: the album opened from the launcher, the app's tone and
 * the album's second track declared as the device finds them, the real player bound, and a loopback server
 * standing in (as the JVM's proxy) for the stream server's statistics page.
 */
abstract class WrittenAlbumScreens<A extends AndromoActivity> {
    Application app;
    private HttpServer server;
    /** The stream server's statistics page; null answers 404. */
    volatile String stats = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
    /**
     * This counts the fetches of the page, so tests can tell whether the screen asked for it
     * again.
     */
    final AtomicInteger statsRequests = new AtomicInteger();
    DataSource tone;
    ServiceController<AudioService> audio;
    ActivityController<A> controller;
    A activity;
    private final Class<A> screen;
    private final String second;
    private final int secondLength;

    /** The screen under test and its second track: address and length (ms) as the player finds them. */
    WrittenAlbumScreens(final Class<A> screen, final String second, final int secondLength) {
        this.screen = screen;
        this.second = second;
        this.secondLength = secondLength;
    }

    /** The lookup the screen runs for its track info dialog, null when none. */
    abstract TrackInfoTask<?, ?> trackInfoTask();

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            this.statsRequests.incrementAndGet();
            final byte[] bytes = (this.stats == null ? "Not found" : this.stats).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(this.stats == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        // Every plain http request of the app goes to this server as a proxy, whatever host the
        // stream names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // The media as the device finds them: the app's tone (250 ms) and the album's second track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        try (AssetFileDescriptor fd = this.app.getAssets().openFd("tone.wav")) {
            this.tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // The tone lasts 250 ms and prepares at once. The second track prepares in 100 ms, which
        // is the step run() waits.
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.second), new ShadowMediaPlayer.MediaInfo(this.secondLength, 100));
        this.audio = Robolectric.buildService(AudioService.class).create();
        // Binding gets the same service that run() feeds commands to, so the screen and the test
        // share one player.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        // The proxy and the transform are JVM-wide. Left set, they would reach every later test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        DataSource.reset();
    }

    void open() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The row clicked is the screen's place in album_activities. A screen missing from the
        // array gives -1.
        shadowOf((ListView) main.findViewById(R.id.album_list)).performItemClick(Arrays.asList(
                main.getResources().getStringArray(R.array.album_activities)).indexOf(this.screen.getName()));
        // The screen is built from the intent the main screen started, so it gets that intent's
        // extras.
        this.controller = Robolectric.buildActivity(this.screen, shadowOf(main).getNextStartedActivity()).setup();
        this.activity = this.controller.get();
        this.run();
    }

    /** Runs what the screen asked of the player. */
    void run() {
        this.idle(0);
        // Started services are drained in order. Only AudioService commands are delivered; any
        // other start is dropped.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null;) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Each command is given start id 1.
                this.audio.withIntent(intent).startCommand(0, 1);
            }
            // The player prepares its track in 100 ms.
            this.idle(100);
        }
    }

    void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void play(final int row) {
        // getChildAt counts laid-out children, so it equals the adapter row only while the list is
        // not scrolled.
        this.list().getChildAt(row).performClick();
        this.run();
    }

    void click(final int id) {
        this.view(id).performClick();
        this.run();
    }

    View view(final int id) {
        return this.activity.findViewById(id);
    }

    String text(final int id) {
        return this.text(this.activity.getWindow().getDecorView(), id);
    }

    String text(final View parent, final int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) this.view(R.id.recycler);
    }

    AudioItem item(final int row) {
        return (AudioItem) ((PlaylistAdapter) this.list().getAdapter()).getItem(row);
    }

    /** Picks "Track info" in the row's context menu, lets the lookup end and gives the dialog shown last. */
    Dialog trackInfo(final int row) throws Exception {
        this.list().getChildAt(row).showContextMenu();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Track info must stay the first entry of the row's context menu.
        assertEquals(this.app.getString(R.string.audio_context_menu_track_info), ((MenuItem) entries.getItemAtPosition(0)).getTitle().toString());
        shadowOf(entries).performItemClick(0);
        // This idle runs the click, which starts the lookup.
        this.idle(0);
        final TrackInfoTask<?, ?> task = this.trackInfoTask();
        if (task != null) {
            // Without a lookup, the dialog is already shown by the click.
            task.get(20, TimeUnit.SECONDS);
        }
        // The result is posted to the main looper, so this idle shows the dialog.
        this.idle(0);
        return ShadowDialog.getLatestDialog();
    }
}
