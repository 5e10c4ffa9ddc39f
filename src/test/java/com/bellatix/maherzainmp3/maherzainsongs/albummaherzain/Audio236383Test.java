package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Album screen Audio236383 run from the launcher with its own tracks (the app's tone and a web file) and the real player. */
@RunWith(RobolectricTestRunner.class)
public class Audio236383Test {
    private static final String SONG = "http://media.example.com/audio236383/track2.mp3";

    private Application app;
    private HttpServer server;
    /** The stream server's statistics page; null answers 404. */
    private volatile String stats = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
    private final AtomicInteger statsRequests = new AtomicInteger();
    private DataSource tone;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio236383> controller;
    private Audio236383 activity;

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
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // The media as the device finds them: the app's tone (250 ms) and the one-minute web file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        try (AssetFileDescriptor fd = this.app.getAssets().openFd("tone.wav")) {
            this.tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 100));
        this.audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        DataSource.reset();
    }

    @Test
    public void theLauncherOpensTheAlbumWithItsTracks() {
        this.open();
        assertEquals("Album 236383", ((Toolbar) this.view(R.id.toolbar)).getTitle().toString());
        assertEquals(2, this.list().getAdapter().getItemCount());
        assertEquals("Tone", this.text(this.list().getChildAt(0), R.id.row_title));
        assertEquals("Second track", this.text(this.list().getChildAt(1), R.id.row_title));
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleTimesAndSeekBar() {
        this.open();
        this.play(1);
        assertTrue(this.audio.get().isPlaying());
        assertEquals("Second track", this.text(R.id.track_title));
        assertEquals("1:00", this.text(R.id.time_total));
        assertEquals(60000, ((SeekBar) this.view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        this.idle(5500);
        assertEquals("0:05", this.text(R.id.time_current));
    }

    @Test
    public void pausePlayPrevNextAndTheSeekBarSteerThePlayer() {
        this.open();
        this.play(1);
        this.click(R.id.pause);
        assertTrue(this.audio.get().isPaused());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        this.click(R.id.play);
        assertTrue(this.audio.get().isPlaying());
        final SeekBar bar = (SeekBar) this.view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        this.idle(0);
        assertEquals(30, this.audio.get().getPosition() / 1000);
        this.click(R.id.prev);
        assertEquals("Tone", this.text(R.id.track_title));
        this.click(R.id.next);
        assertEquals("Second track", this.text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        this.open();
        final Dialog info = this.trackInfo(0);
        assertEquals("Tone", this.text(info, R.id.title_text));
        assertEquals("Maher Zain", this.text(info, R.id.artist_text));
        assertEquals("Genre", this.text(info, R.id.year_heading));
        assertEquals("Nasheed", this.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone shipped with the app", this.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatistics() throws Exception {
        this.open();
        this.item(1).type = AudioItem.TrackType.LIVE_STREAM;
        final Dialog info = this.trackInfo(1);
        assertEquals("Second track\n\nLive Song", this.text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 9\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                this.text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatisticsShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        this.stats = null;
        this.open();
        this.item(1).type = AudioItem.TrackType.LIVE_STREAM;
        assertEquals("Second track", this.text(this.trackInfo(1), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        final Dialog info = this.trackInfo(1);
        assertEquals(1, this.statsRequests.get());
        assertTrue(info.isShowing());
        assertEquals("Second track", this.text(info, R.id.title_text));
        assertEquals("Streamed from the web, can be saved", this.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackWhoseFileCanNotBeOpenedGivesTheErrorToast() throws Exception {
        this.open();
        this.item(0).uri = "missing.wav";
        this.trackInfo(0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.title_text) != null));
    }

    @Test
    public void aTrackWithNoTitleSaysSo() throws Exception {
        this.open();
        this.item(0).title = "";
        assertEquals("This track has no title", this.text(this.trackInfo(0), R.id.title_text));
    }

    @Test
    public void aRotationKeepsTheTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        this.open();
        this.trackInfo(0);
        this.activity = this.controller.recreate().get();
        // Robolectric keeps no managed dialogs to restore: the box is reopened as the system would.
        this.activity.showDialog(2);
        assertEquals("Maher Zain", this.text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    private void open() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf((ListView) main.findViewById(R.id.album_list)).performItemClick(Arrays.asList(
                main.getResources().getStringArray(R.array.album_activities)).indexOf(Audio236383.class.getName()));
        this.controller = Robolectric.buildActivity(Audio236383.class, shadowOf(main).getNextStartedActivity()).setup();
        this.activity = this.controller.get();
        this.run();
    }

    /** Runs what the screen asked of the player. */
    private void run() {
        this.idle(0);
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null;) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                this.audio.withIntent(intent).startCommand(0, 1);
            }
            // The player prepares its track in 100 ms.
            this.idle(100);
        }
    }

    private void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void play(final int row) {
        this.list().getChildAt(row).performClick();
        this.run();
    }

    private void click(final int id) {
        this.view(id).performClick();
        this.run();
    }

    private View view(final int id) {
        return this.activity.findViewById(id);
    }

    private String text(final int id) {
        return this.text(this.activity.getWindow().getDecorView(), id);
    }

    private String text(final View parent, final int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) this.view(R.id.recycler);
    }

    private AudioItem item(final int row) {
        return (AudioItem) ((PlaylistAdapter) this.list().getAdapter()).getItem(row);
    }

    /** Picks "Track info" in the row's context menu, lets the lookup end and gives the dialog shown last. */
    private Dialog trackInfo(final int row) throws Exception {
        this.list().getChildAt(row).showContextMenu();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(this.app.getString(R.string.audio_context_menu_track_info), ((MenuItem) entries.getItemAtPosition(0)).getTitle().toString());
        shadowOf(entries).performItemClick(0);
        this.idle(0);
        final TrackInfoTask<?, ?> task = this.activity.trackInfoTask;
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        this.idle(0);
        return ShadowDialog.getLatestDialog();
    }
}
