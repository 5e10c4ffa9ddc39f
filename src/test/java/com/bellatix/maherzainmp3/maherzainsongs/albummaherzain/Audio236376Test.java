/*
 * Runs the Audio236376 album screen under Robolectric, started from the launcher list. A loopback
 * HTTP server serves as proxy for plain http, so the album's m3u list and the stream statistics
 * page come from this test's fields. setUp registers the media the fake player knows and creates a
 * real AudioService bound to the app. Each test calls open(), which starts the screen and hands
 * the started services to run(). run() feeds AudioService intents to that service, runs the
 * playlist manager inline, and only records SetRingtoneService intents for assertSoundSet. Context
 * menus, confirm dialogs, the write-settings app-op and permission answers are driven through
 * shadows.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Album screen Audio236376 run from the launcher: its asset and web list (served on loopback), the real player. */
@RunWith(RobolectricTestRunner.class)
public class Audio236376Test {
    private static final String SONG = "http://media.example.com/audio236376/song-a.mp3";
    private static final String RADIO = "http://radio.example.com:8000/live";

    private Application app;
    private HttpServer server;
    /**
     * volatile because the server thread reads it while a test may replace it. null makes the
     * server answer 404.
     */
    private volatile String m3u = PlaylistManagerTest.M3U;
    /**
     * A comma-separated statistics body. The stream test traces it: 12 is the listener count, 1
     * shows as online, 30 is the peak, 100 the maximum, 9 the number after "of", 128 the bitrate,
     * and Live Song the song name.
     */
    private volatile String stats = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
    /**
     * Counts requests for any path not ending in .m3u, that is, statistics fetches only.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * The data source under which the tone asset's media info and tags are registered.
     */
    private DataSource tone;
    /** What the screen handed SetRingtoneService. */
    private final List<Intent> sounds = new ArrayList<>();
    /**
     * The one AudioService instance the screen binds to and the tests inspect.
     */
    private ServiceController<AudioService> audio;
    private ActivityController<Audio236376> controller;
    private Audio236376 activity;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the real port is read back for the proxy
        // setting.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            // Paths ending in .m3u get the album list; every other path gets the statistics body.
            final boolean list = exchange.getRequestURI().getPath().endsWith(".m3u");
            final String body = list ? this.m3u : this.stats;
            this.statsRequests.addAndGet(list ? 0 : 1);
            final byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // A null body becomes a 404 with an empty body, so both the list and the statistics
            // can be made to fail.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        // Requests through clients that honor the standard http.proxy properties go to this
        // server, whatever host the address names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // The media as the device finds them: the app's tone (250 ms) and the web list's two tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        try (AssetFileDescriptor fd = this.app.getAssets().openFd("tone.wav")) {
            // The descriptor is only needed to build the key and is closed when the try block
            // ends.
            this.tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // MediaInfo takes a duration and a preparation delay: 250 ms with none for the tone, and
        // 60000 ms with 100 ms for each web track.
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(60000, 100));
        this.audio = Robolectric.buildService(AudioService.class).create();
        // The screen's bind gets this service's binder, so the screen and the test share one
        // player.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audio.get().onBind(null));
        // Code that checks the storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Clearing the proxy keeps later tests from sending requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        // Drops DataSource's static state, including the descriptor transform set in setUp.
        DataSource.reset();
    }

    @Test
    public void theLauncherOpensTheAlbumWithTheTracksOfItsWebList() {
        this.open();
        assertEquals("Album 236376", ((Toolbar) this.view(R.id.toolbar)).getTitle().toString());
        // The tone row comes first, then the two entries of the web list.
        assertEquals(Arrays.asList("Tone", "Song A", "Radio"), this.rows());
        assertEquals("Song A", ((TextView) this.list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertNotNull(this.menu().findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        this.open();
        this.play(1);
        assertTrue(this.audio.get().isPlaying());
        assertEquals("Song A", this.text(R.id.track_title));
        assertEquals("1:00", this.text(R.id.time_total));
        assertEquals(60000, ((SeekBar) this.view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        this.idle(5500);
        assertEquals("0:05", this.text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayGoesOn() {
        this.open();
        this.play(1);
        // After 3 s of play the pause freezes the position. The current time is hidden at once and
        // shown again 500 ms later, so it blinks while paused.
        this.idle(3000);
        this.click(R.id.pause);
        assertTrue(this.audio.get().isPaused());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, this.view(R.id.time_current).getVisibility());
        this.idle(500);
        assertEquals(View.VISIBLE, this.view(R.id.time_current).getVisibility());
        this.click(R.id.play);
        assertTrue(this.audio.get().isPlaying());
        // Playback resumes from the 3 s where it paused.
        assertEquals(3, this.audio.get().getPosition() / 1000);
        this.idle(500);
        // Once playing again, the current time stays visible.
        assertEquals(View.VISIBLE, this.view(R.id.time_current).getVisibility());
    }

    @Test
    public void nextPrevAndStop() {
        this.open();
        this.play(1);
        this.click(R.id.next);
        assertEquals("Radio", this.text(R.id.track_title));
        this.click(R.id.prev);
        assertEquals("Song A", this.text(R.id.track_title));
        // The stop menu action starts an AudioService intent; run() delivers it before the check.
        this.menu().performIdentifierAction(R.id.stop, 0);
        this.run();
        assertTrue(this.audio.get().isStopped());
        // Stopping clears the title and shows the play button again.
        assertEquals("", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        this.open();
        this.play(1);
        final SeekBar bar = (SeekBar) this.view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        this.idle(0);
        assertEquals(30, this.audio.get().getPosition() / 1000);
        // The seek also updates the current time label, as 0:30.
        assertEquals("0:30", this.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAfterARestart() {
        this.open();
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The menu replaces the repeat-one mode set by the indicator with repeat-all.
        this.menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        // The screen is torn down fully, and run() delivers any intents it sent while closing,
        // before a fresh launch reads the saved modes.
        this.controller.pause().stop().destroy();
        this.run();

        this.open();
        assertTrue(this.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(this.menu().findItem(R.id.repeat_mode_all).isChecked());
        this.play(0);
        // The saved modes reach the player once a track is started.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.audio.get().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        this.open();
        this.play(1);
        // Even with Song A playing, this screen answers with the no-current-track toast.
        this.menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheWebListAgainWithTheSpinnerShowing() {
        this.open();
        // A third list entry is appended, so the refreshed list can be told apart from the first
        // load.
        this.m3u = PlaylistManagerTest.M3U + "#EXTINF:200,Song B\nsong-b.mp3\n";
        this.menu().performIdentifierAction(R.id.refresh, 0);
        // While the request is pending, the refresh item shows an action view as its spinner.
        assertNotNull(MenuItemCompat.getActionView(this.menu().findItem(R.id.refresh)));
        // run() executes the playlist manager, which fetches the new list; the spinner is then
        // removed.
        this.run();
        assertEquals(Arrays.asList("Tone", "Song A", "Radio", "Song B"), this.rows());
        assertNull(MenuItemCompat.getActionView(this.menu().findItem(R.id.refresh)));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        this.open();
        final Dialog info = this.trackInfo(0);
        assertEquals("Tone", this.text(info, R.id.title_text));
        assertEquals("Maher Zain", this.text(info, R.id.artist_text));
        assertEquals("2009", this.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone shipped with the app", this.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatistics() throws Exception {
        this.open();
        // Row 2 is the Radio stream from the web list, so its statistics are fetched.
        final Dialog info = this.trackInfo(2);
        assertEquals("Radio\n\nLive Song", this.text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 9\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                this.text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgainAndFallsBackToItsOwnInfo() throws Exception {
        // A body without the comma-separated figures counts as a stream with no statistics.
        this.stats = "<html><body>Icecast</body></html>";
        this.open();
        assertEquals("Radio", this.text(this.trackInfo(2), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        final Dialog info = this.trackInfo(2);
        // Across both info requests only one statistics request reached the server, so the stream
        // was not asked again.
        assertEquals(1, this.statsRequests.get());
        assertTrue(info.isShowing());
        assertEquals("Radio", this.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackWhoseFileCanNotBeOpenedGivesTheErrorToast() throws Exception {
        this.open();
        this.item(0).uri = "missing.wav";
        // When the lookup fails, the dialog shown last is not an info box, so it has no title
        // field.
        assertNull(this.trackInfo(0).findViewById(R.id.title_text));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksToChangeSettingsThenForStorage() {
        // The app starts without leave to change system settings.
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        this.open();
        this.contextMenu(0, R.string.audio_context_menu_ringtone);
        // Agreeing in the confirm dialog opens the system write-settings screen for a result.
        this.confirm(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        // The grant is set before the result comes back, so the screen then goes on to ask for
        // storage with request code 1.
        shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
        this.answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        this.assertSoundSet("Tone", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setAsNotificationOrAlarmSound() {
        this.open();
        // With the rationale flag set, the storage request is preceded by a confirm dialog.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        this.contextMenu(0, R.string.audio_context_menu_notification_sound);
        this.confirm(DialogInterface.BUTTON_POSITIVE);
        // The notification sound asks for storage with request code 2.
        this.answerStorageRequest(2, PackageManager.PERMISSION_GRANTED);
        this.assertSoundSet("Tone", RingtoneManager.TYPE_NOTIFICATION);
        // Storage granted now: the sound is set at once.
        this.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        // run() collects the SetRingtoneService intent that the alarm choice started.
        this.run();
        this.assertSoundSet("Song A", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aRefusedPermissionSetsNoSound() {
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        this.open();
        this.contextMenu(0, R.string.audio_context_menu_ringtone);
        // Declining the confirm dialog opens no settings screen.
        this.confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(this.activity).getNextStartedActivityForResult());
        // Back from the settings screen without the grant: no storage request follows.
        this.contextMenu(0, R.string.audio_context_menu_ringtone);
        this.confirm(DialogInterface.BUTTON_POSITIVE);
        shadowOf(this.activity).receiveResult(shadowOf(this.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Coming back from settings with the app-op still refused starts no storage request.
        assertNull(shadowOf(this.activity).getLastRequestedPermission());
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // With settings allowed, the alarm choice asks for storage with request code 3. A denial
        // leaves no sound intent recorded.
        this.answerStorageRequest(3, PackageManager.PERMISSION_DENIED);
        assertTrue(this.sounds.isEmpty());
    }

    @Test
    public void shareSendsTheTrackAndWhatIsPlaying() {
        this.open();
        this.contextMenu(1, R.string.audio_context_menu_share);
        // Sharing a row sends "Listening to", the title and the track's address.
        assertEquals("Listening to Song A " + SONG, this.sent());
        this.play(2);
        // The toolbar share action sends what is now playing, the Radio stream.
        this.menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Radio " + RADIO, this.sent());
    }

    @Test
    public void aRotationKeepsThePlayerAndTheOpenTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        this.open();
        this.play(1);
        this.trackInfo(0);
        this.controller.recreate();
        this.activity = this.controller.get();
        // Delivers the intents the new instance sends on start, so it shows the running track
        // again.
        this.run();
        assertEquals("Song A", this.text(R.id.track_title));
        // The player kept playing across the rotation, so pause is the visible button.
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        assertEquals(Arrays.asList("Tone", "Song A", "Radio"), this.rows());
        // Robolectric keeps no managed dialogs to restore: the box is reopened as the system would.
        this.activity.showDialog(2);
        assertEquals("Maher Zain", this.text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void anAlbumWhoseListCanNotBeFetchedHasNoPlaylistToPlay() {
        // A 404 for the list leaves the album with no tracks.
        this.m3u = null;
        this.open();
        assertEquals(0, this.list().getChildCount());
        // The refresh spinner is removed even when the fetch fails.
        assertNull(MenuItemCompat.getActionView(this.menu().findItem(R.id.refresh)));
        this.click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        this.click(R.id.play);
        // Play with no playlist leaves the player stopped.
        assertTrue(this.audio.get().isStopped());
    }

    @Test
    public void aTrackWithNoTitleIsShownAndSharedByItsAddress() throws Exception {
        this.open();
        this.item(1).title = "";
        assertEquals("This track has no title", this.text(this.trackInfo(1), R.id.title_text));
        this.contextMenu(1, R.string.audio_context_menu_share);
        // With an empty title, share sends only the track's address.
        assertEquals("Listening to " + SONG, this.sent());
    }

    private void open() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Finds this screen's class name in the launcher's album_activities array and clicks the
        // row at that index.
        shadowOf((ListView) main.findViewById(R.id.album_list)).performItemClick(Arrays.asList(
                main.getResources().getStringArray(R.array.album_activities)).indexOf(Audio236376.class.getName()));
        // The album screen is built from the intent that MainActivity started.
        this.controller = Robolectric.buildActivity(Audio236376.class, shadowOf(main).getNextStartedActivity()).setup();
        // Clearing the started activities leaves getNextStartedActivity with only what the album
        // screen starts later.
        shadowOf(this.app).clearNextStartedActivities();
        this.activity = this.controller.get();
        this.run();
    }

    /** Runs what the screen asked of its playlist manager and the player; keeps what it asked of the ringtone setter. */
    private void run() {
        this.idle(0);
        // Drains every service intent started so far, including those started while earlier ones
        // were handled.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null;) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Delivers the intent to the same service instance the screen is bound to.
                this.audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio236376_PlaylistManager.class.getName())) {
                // Runs the intent service's handling on the test thread, so the list fetch ends
                // before the loop goes on.
                Robolectric.buildIntentService(Audio236376_PlaylistManager.class, intent).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // Recorded only, so the tests check what would be set without running the service.
                this.sounds.add(intent);
            }
            // The player prepares its track in 100 ms.
            this.idle(100);
        }
    }

    private void idle(final long millis) {
        // Advances the main looper's clock and runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void play(final int row) {
        this.list().getChildAt(row).performClick();
        // A tap starts player intents, which run() delivers.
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
        return ((TextView) this.view(id)).getText().toString();
    }

    private String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        return ((Toolbar) this.view(R.id.toolbar)).getMenu();
    }

    private RecyclerView list() {
        return (RecyclerView) this.view(R.id.recycler);
    }

    private AudioItem item(final int row) {
        // Reads the adapter's loaded item, so tests can edit it in place.
        return (AudioItem) ((PlaylistAdapter) this.list().getAdapter()).getItem(row);
    }

    private List<String> rows() {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < this.list().getAdapter().getItemCount(); i++) {
            rows.add(this.item(i).title);
        }
        return rows;
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void contextMenu(final int row, final int title) {
        this.list().getChildAt(row).showContextMenu();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches by the entry's shown title, since the dialog lists MenuItem objects.
            if (this.app.getString(title).equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
        // Runs the main-looper work posted by the click.
        this.idle(0);
    }

    /** Asks for the row's track info, lets the lookup end and gives the dialog shown last. */
    private Dialog trackInfo(final int row) throws Exception {
        this.contextMenu(row, R.string.audio_context_menu_track_info);
        // The lookup runs in the background; waiting on it, then idling, lets its result post the
        // dialog or toast. With no task, only the looper is idled.
        final TrackInfoTask<?, ?> task = this.activity.trackInfoTask;
        if (task != null) {
            task.get(20, TimeUnit.SECONDS);
        }
        this.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the confirm dialog the screen shows. */
    private void confirm(final int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.idle(0);
    }

    /** Whether the app may change system settings, as the user set it in the settings screen. */
    private void writeSettings(final int mode) {
        // Sets the write-settings app-op for this app's uid and package to the given mode.
        shadowOf((AppOpsManager) this.app.getSystemService(Application.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), mode);
    }

    /** The user's answer to the storage request with this code, as the system hands it back. */
    private void answerStorageRequest(final int requestCode, final int result) {
        final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        // Fails unless the screen's latest request used this code and asked for external storage
        // only.
        assertEquals(requestCode, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is made in the shadow first, so any permission check made in response sees
            // it.
            shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Hands the screen the answer, then run() delivers the intents it starts.
        this.activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] { result });
        this.run();
    }

    private void assertSoundSet(final String title, final int type) {
        // Takes the oldest recorded intent; the call throws if none was recorded.
        final Intent set = this.sounds.remove(0);
        // Extras are keyed by the service's class name plus a dot.
        final String extra = SetRingtoneService.class.getName() + ".";
        assertEquals(title, ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(type, set.getIntExtra(extra + "RINGTONE_TYPE", -1));
    }

    private String sent() {
        // Fails unless the screen's next started activity is a send intent.
        final Intent send = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
