/*
 * Drives the album screen Audio236379 under Robolectric, from its launcher row through playback,
 * menus, row context menus, the track info dialog, sound settings, sharing and a rotation. A
 * loopback HttpServer stands in as the HTTP proxy and answers every request: the path /7.html gets
 * the statistics string, any other path gets the feed, and an empty string gets a 404. Tests
 * change feed or statistics before acting, then go through helpers that each end in run(0). run(0)
 * drains the main looper and hands every started service intent to the one AudioService instance
 * or the playlist manager, or records it in otherServices.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The album screen opened from the launcher, with its tone and its podcast feed, which a loopback
 * server answers for media.example.com (the HTTP proxy setting points at it). Its services run as
 * on a device: AudioService bound and started, the PlaylistManager handed its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio236379Test {
    /**
     * Prefix for the actions and extra keys, used as P + "audio.action.START" and P +
     * "SetRingtoneService.RINGTONE_TYPE".
     */
    private static final String P = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.";
    /**
     * Base for the relative enclosure urls, so the tests expect "ep1.mp3" to show up as MEDIA +
     * "ep1.mp3".
     */
    private static final String MEDIA = "http://media.example.com/audio236379/";
    /**
     * Host and port need not exist: with the proxy set, the request for its statistics page
     * reaches the loopback server.
     */
    private static final String RADIO = "http://radio.example.com:8000/live";

    private Application app;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while a test thread replaces it. The
     * default feed has two episodes.
     */
    private volatile String feed = feed("<item><title>Episode 1</title><enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"ep2.mp3\" type=\"audio/mpeg\"/></item>");
    /**
     * Empty means /7.html is answered with a 404.
     */
    private volatile String statistics = "";
    /**
     * Counts only /7.html requests, so a test can check that no statistics page was fetched.
     */
    private final AtomicInteger statisticsAsked = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private Audio236379_PlaylistManager manager;
    private ActivityController<Audio236379> screen;
    /** The services started that are not run here (SetRingtoneService). */
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and the real one is read back from getAddress()
        // for the proxy setting.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            final boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            // Adds 0 for feed requests, so only statistics requests are counted.
            this.statisticsAsked.addAndGet(stats ? 1 : 0);
            final byte[] body = (stats ? this.statistics : this.feed).getBytes(StandardCharsets.UTF_8);
            // An empty body gives a 404 with length -1, which means no body, so the empty write
            // below sends nothing. With the feed set to "", this is the failed expansion.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        // Plain HTTP connections to any host now go through the loopback server, so the example
        // hosts need no name lookup.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // The media as the device finds them: the tone by its place in the app's file, the episodes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        // MediaInfo(duration ms, preparation delay ms): the tone lasts 250 ms and is ready at
        // once, and each episode takes 100 ms to prepare. 90000 ms is what the screen shows as
        // "1:30".
        ShadowMediaPlayer.addMediaInfo(this.tone(), new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "ep1.mp3"), new ShadowMediaPlayer.MediaInfo(90000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "ep2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Track-info lookups run at once; their results reach the screen through its looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.audio = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService returns the binder of the service created above, so the screen's
        // binding and the start commands in run() reach one instance.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audio.get().onBind(new Intent(P + "audio.action.START")));
        // Only created here. Its intents are handled synchronously on the test thread by run().
        this.manager = Robolectric.buildIntentService(Audio236379_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // Clears the proxy so other test classes connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        // Drops the descriptor transform and the registered media info.
        DataSource.reset();
    }

    private DataSource tone() throws Exception {
        // Opens the asset only to read its start offset. The descriptor closes again once the key
        // is built.
        try (AssetFileDescriptor tone = this.app.getAssets().openFd("tone.wav")) {
            return DataSource.toDataSource("app@" + tone.getStartOffset());
        }
    }

    private static String feed(final String items) {
        // Wraps the items in a minimal RSS 2.0 channel titled "Podcast".
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>" + items + "</channel></rss>";
    }

    /** Opens the album from its launcher row and lets its playlist load. */
    private void launch() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The album's row is the position of its class name in the album_activities array. The
        // label check below confirms the row was found.
        final int row = Arrays.asList(main.getResources().getStringArray(R.array.album_activities))
                .indexOf(Audio236379.class.getName());
        final ListView albums = (ListView) main.findViewById(R.id.album_list);
        assertEquals("Album 236379", albums.getItemAtPosition(row).toString());
        // Clicks the row by position and uses the position as the id too, since no view is passed.
        albums.performItemClick(null, row, row);
        // Built from the intent the launcher started, so the screen gets whatever that intent
        // carries.
        this.screen = Robolectric.buildActivity(Audio236379.class, shadowOf(main).getNextStartedActivity()).setup();
        // The start is listed among the starts for a result too; the screen's own come after it.
        shadowOf(main).getNextStartedActivityForResult();
        // Lets the playlist manager run and the screen's list load before the test looks at it.
        this.run(0);
    }

    /** Lets the looper (its clock moved on by millis) and the started services do their work. */
    private void run(final long millis) {
        // Moves the main looper's clock by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Polls until the queue is empty, so a service started while an earlier one is handled is
        // picked up on a later pass.
        for (Intent started; (started = shadowOf(this.app).getNextStartedService()) != null; ) {
            final String service = started.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // Delivers the intent as a start command with flags 0 and start id 1.
                this.audio.withIntent(started).startCommand(0, 1);
            } else if (service.equals(Audio236379_PlaylistManager.class.getName())) {
                this.manager.onHandleIntent(started);
            } else {
                // Kept unhandled so tests can check what would have been started, such as
                // SetRingtoneService with its extras.
                this.otherServices.add(started);
            }
            // A track prepares in 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /** The titles the list shows. */
    private List<String> rows() {
        final RecyclerView list = (RecyclerView) this.screen.get().findViewById(R.id.recycler);
        // A RecyclerView only creates child views once measured and laid out, so rows() forces a
        // tall exact size before reading the children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are read in layout order, which for this vertical list is the order the
            // rows are shown.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Taps a row of the list. */
    private void play(final int row) {
        // Lays the list out first. Otherwise findViewHolderForAdapterPosition finds no holder for
        // the row.
        this.rows();
        ((RecyclerView) this.screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        this.run(0);
    }

    private void tap(final int id) {
        this.screen.get().findViewById(id).performClick();
        this.run(0);
    }

    /** Opens a row's context menu and picks the entry of this title. */
    private void contextMenu(final int row, final int title) {
        final Audio236379 activity = this.screen.get();
        // Collects the entries the row's view adds when its context menu is created.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        this.rows();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, so a renamed string resource changes which
            // entry is found.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                // Hands the item straight to the screen's handler, as the system does when the
                // user picks it.
                activity.onContextItemSelected(menu.getItem(i));
                this.run(0);
                return;
            }
        }
        // Fails the test with the title of the entry that was not offered.
        throw new AssertionError("no " + activity.getString(title));
    }

    private Menu menu() {
        return ((Toolbar) this.screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void select(final int id) {
        // Runs the item's action as if the user had chosen it from the toolbar menu, with flags 0.
        this.menu().performIdentifierAction(id, 0);
        this.run(0);
    }

    private void click(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.run(0);
    }

    /** Closes the track info. Robolectric prepares a managed dialog when it creates it only, Android on each show. */
    private void closeTrackInfo() {
        this.click(DialogInterface.BUTTON_POSITIVE);
        // Drops managed dialog 2 so the next showDialog builds it anew with the new track's
        // details.
        this.screen.get().removeDialog(2);
    }

    /** What the system's settings screen lets the app do. */
    private void allowWriteSettings(final int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED refuses the
        // change and MODE_ALLOWED permits it.
        shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), this.app.getPackageName(), mode);
    }

    /** Answers the storage permission request as the user does. */
    private void answerStoragePermission(final int result) {
        final Audio236379 activity = this.screen.get();
        // The last permission request the screen made. The assertion ties it to storage.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting first means a check made while the result is handled already sees the
        // permission. A denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(this.app).grantPermissions(request.requestedPermissions);
        }
        // One result for the one requested permission, under the request code the screen chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        this.run(0);
    }

    private String text(final int id) {
        return ((TextView) this.screen.get().findViewById(id)).getText().toString();
    }

    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        // INVISIBLE and GONE both count as hidden.
        return this.screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertToast(final int text) {
        assertEquals(this.app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsTheAlbumsTracksWithItsFeedExpanded() {
        this.launch();
        assertEquals("Album 236379", this.screen.get().getSupportActionBar().getTitle().toString());
        // The tone comes first, then the feed's items in feed order.
        assertEquals(Arrays.asList("Tone", "Episode 1", "Episode 2"), this.rows());
        // Saved for the next start.
        assertEquals(PlaylistStatus.SAVED, Audio236379_PlaylistManager.getStatus(this.app));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        this.launch();
        this.play(1);
        final AudioService service = this.audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Episode 1", this.text(R.id.track_title));
        assertEquals("1:30", this.text(R.id.time_total));
        // The seek bar's range is the track length in milliseconds.
        assertEquals(90000, ((SeekBar) this.screen.get().findViewById(R.id.seekbar)).getMax());
        assertTrue(this.shown(R.id.pause) && !this.shown(R.id.play));
        this.run(5500);
        // After about 5.5 s of playing, the shown time is "0:05", so part seconds are dropped.
        assertEquals("0:05", this.text(R.id.time_current));

        this.tap(R.id.pause);
        assertTrue(service.isPaused() && this.shown(R.id.play));
        // While paused the time blinks.
        final boolean before = this.shown(R.id.time_current);
        this.run(500);
        assertEquals(!before, this.shown(R.id.time_current));
        this.tap(R.id.play);
        // Play resumes from the paused position, at least 5000 ms in.
        assertTrue(service.isPlaying() && service.getPosition() >= 5000);
        assertTrue(this.shown(R.id.time_current));
    }

    @Test
    public void prevNextSeekAndStopSteerThePlayer() {
        this.launch();
        this.play(1);
        final AudioService service = this.audio.get();
        this.tap(R.id.next);
        assertEquals("Episode 2", service.getCurrentItem().title);
        assertEquals("Episode 2", this.text(R.id.track_title));
        this.tap(R.id.prev);
        assertEquals("Episode 1", service.getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) this.screen.get().findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 30000 ms, that is 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.run(0);
        // Allows up to 500 ms of drift around the sought position.
        assertEquals(30000, service.getPosition(), 500);
        assertEquals("0:30", this.text(R.id.time_current));

        this.select(R.id.stop);
        assertTrue(service.isStopped() && this.shown(R.id.play));
        // Stopping resets the shown time to the start.
        assertEquals("0:00", this.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAfterARestart() {
        this.launch();
        // Each indicator tap changes a mode and reports the new one in a toast.
        this.tap(R.id.indicator_shuffle);
        this.assertToast(R.string.audio_shuffle_is_on);
        this.tap(R.id.indicator_repeat);
        this.assertToast(R.string.repeating_current_song);
        this.select(R.id.shuffle_mode_off);
        this.select(R.id.repeat_mode_all);
        // Ends the whole screen, so the modes checked after the next launch must come from what
        // was stored.
        this.screen.pause().stop().destroy();

        this.launch();
        assertTrue(this.menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(this.menu().findItem(R.id.repeat_mode_all).isChecked());
        this.play(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.audio.get().getShuffleMode());
        // The shuffle indicator changes the restored SEQUENTIAL mode to SHUFFLE.
        this.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.audio.get().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        this.launch();
        this.select(R.id.goto_current_track);
        // Nothing has been played, so there is no current track to go to.
        this.assertToast(R.string.no_current_track);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerMeanwhile() {
        this.launch();
        this.feed = feed("<item><title>Episode 3</title><enclosure url=\"ep3.mp3\" type=\"audio/mpeg\"/></item>");
        // Called without run(), so the spinner can be seen while the new expansion is still
        // pending.
        this.menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(this.menu().findItem(R.id.refresh).getActionView());
        this.run(0);
        // The new feed replaces both old episodes. The tone stays first.
        assertEquals(Arrays.asList("Tone", "Episode 3"), this.rows());
        assertNull(this.menu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAlbumsTone() throws Exception {
        // Registered under the same key the tone gets when the screen opens it, so the retriever
        // finds these tags.
        ShadowMediaMetadataRetriever.addMetadata(this.tone(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(this.tone(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        this.launch();
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Maher Zain", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        // What the file lacks, and stream statistics, are left out.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatisticsOrFallsBack() throws Exception {
        // The album's list as its manager saved it, with a radio station and a lost asset.
        new Playlist.PlaylistFileStore(new Playlist.PlaylistBuilder("Audio236379/playlist_719276_613285_236379", "")
                .addTracks(new String[] { RADIO, "missing.wav" }, new String[] { "Radio", "Missing" },
                        new String[] { "The album's station", "" }, new String[] { "live_stream", "asset" })
                .build()).save(this.app, "Audio236379_playlist.json");
        // Statistics as a comma-separated line. The expected text below takes 12 for the
        // listeners, 1 as online, 30 as the peak, 100 as the max, 9 after "of", 128 as the bitrate
        // and the last field as the song.
        this.statistics = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
        this.launch();
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        final String nl = System.lineSeparator();
        // The station's title, a blank line, then the song now playing.
        assertEquals("Radio" + nl + nl + "Live Song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 of 9", "Peak listeners: 30", "Max listeners: 100",
                "Bitrate: 128 kbps"), text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        this.closeTrackInfo();
        // A server without statistics: the track's own title and description.
        this.statistics = "";
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The album's station", text(dialog, R.id.description_text));
        this.closeTrackInfo();
        // A stream whose address is the bad page last seen is not asked again.
        this.screen.get().lastBadHtml = RADIO;
        this.statisticsAsked.set(0);
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(0, this.statisticsAsked.get());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        // An asset that can not be opened.
        this.contextMenu(1, R.string.audio_context_menu_track_info);
        this.assertToast(R.string.unable_to_get_track_info);
        // The asset cannot be opened: only a toast follows, and the latest dialog is a
        // ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsOnceSettingsAndStorageMayBeWritten() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings may not be written yet, so the first sound request explains why first.
        this.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        this.launch();
        this.contextMenu(0, R.string.audio_context_menu_ringtone);
        // First the system screen that lets the app change settings, then the storage permission.
        this.click(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(this.screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + this.app.getPackageName(), settings.intent.getDataString());
        this.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returns to the screen as if the user came back from the system screen, now with the op
        // allowed.
        shadowOf(this.screen.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        this.answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        // Both allowed now: the other sounds are set at once.
        this.contextMenu(1, R.string.audio_context_menu_notification_sound);
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        final List<String> set = new ArrayList<>();
        for (final Intent sound : this.otherServices) {
            // getShortClassName gives the class name relative to the package, with a leading dot.
            set.add(sound.getComponent().getShortClassName() + " " + sound.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0)
                    + " " + ((AudioItem) sound.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
        // Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types, in the
        // order the rows were chosen: tone, Episode 1, tone.
        assertEquals(Arrays.asList(".SetRingtoneService 1 Tone", ".SetRingtoneService 2 Episode 1", ".SetRingtoneService 4 Tone"), set);
    }

    @Test
    public void sharesATrackOrWhatPlays() {
        this.launch();
        this.contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(this.screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", the title and the track's address.
        assertEquals("Listening to Episode 1 " + MEDIA + "ep1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        this.play(2);
        // The menu's share uses the playing track rather than a row.
        this.select(R.id.share);
        share = shadowOf(this.screen.get()).getNextStartedActivity();
        assertEquals("Listening to Episode 2 " + MEDIA + "ep2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRotationKeepsTheListThePlayerAndTheTrackInfo() {
        this.launch();
        this.play(1);
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        this.screen.recreate();
        this.run(0);
        assertEquals(Arrays.asList("Tone", "Episode 1", "Episode 2"), this.rows());
        assertEquals("Episode 1", this.text(R.id.track_title));
        assertTrue(this.shown(R.id.pause) && this.audio.get().isPlaying());
        // Android shows the saved dialog again after the turn.
        this.screen.get().showDialog(2);
        assertEquals("Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aTrackWithNoTitleIsShownByItsAddress() {
        this.feed = feed("<item><enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item>");
        this.launch();
        // A title-less item is listed by its resolved address.
        assertEquals(Arrays.asList("Tone", MEDIA + "ep1.mp3"), this.rows());
        this.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(this.app.getString(R.string.track_has_no_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
        this.contextMenu(1, R.string.audio_context_menu_share);
        // With no title, the share text holds only the address.
        assertEquals("Listening to " + MEDIA + "ep1.mp3", shadowOf(this.screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() {
        // The feed can not be had: the album has no list.
        this.feed = "";
        this.launch();
        assertTrue(this.rows().isEmpty());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio236379_PlaylistManager.getStatus(this.app));
        // The spinner is gone even though the expansion failed.
        assertNull(this.menu().findItem(R.id.refresh).getActionView());
        this.tap(R.id.next);
        this.assertToast(R.string.error_no_playlist);
    }

    @Test
    public void aRefusedPermissionOrNoStorageSetsNoSound() {
        this.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        this.launch();
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Declining the explanation starts no settings screen.
        this.click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(this.screen.get()).getNextStartedActivityForResult());

        // Settings may be changed; storage is refused after the app said why it asks.
        this.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With a rationale due, the screen shows why it asks before requesting storage.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(this.app.getString(R.string.file_save_permission_request),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        this.click(DialogInterface.BUTTON_POSITIVE);
        this.answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // Denied storage starts no SetRingtoneService.
        assertTrue(this.otherServices.isEmpty());

        // Granted, but there is no storage to put the sound in.
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // The toast names which sound could not be set, here the alarm sound.
        assertEquals(this.app.getString(R.string.unable_to_set_no_external_storage, this.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(this.otherServices.isEmpty());
    }
}
