package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.annotation.Config;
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
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The album screen Audio236378, opened from the launcher with the album's own tracks (the app's
 * tone, a remote track and a live stream), playing through the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio236378Test {
    private static final String P = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain";
    private static final String TRACK2 = "http://media.example.com/audio236378/track2.mp3";
    private static final String LIVE = "http://radio.example.com:8000/live236378";
    private static final String WES = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Application app;
    private DataSource tone;
    private ServiceController<AudioService> audio;
    private AudioService service;
    private ActivityController<Audio236378> controller;
    private Audio236378 activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // The media as the device finds them (the tone by its place in the app's file).
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        final AssetFileDescriptor fd = this.app.getAssets().openFd("tone.wav");
        this.tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        this.startAudioService();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    /** A new AudioService, the one the screen binds to (as at the app's start). */
    private void startAudioService() {
        this.audio = Robolectric.buildService(AudioService.class).create();
        final ServiceBinder<?> binder = (ServiceBinder<?>) this.audio.get().onBind(null);
        this.service = (AudioService) binder.serviceRef.get();
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), binder);
    }

    /** Opens the album from the launcher's row, as the user does. */
    private void launch() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final int row = Arrays.asList(main.getResources().getStringArray(R.array.album_activities)).indexOf(Audio236378.class.getName());
        ((ListView) main.findViewById(R.id.album_list)).performItemClick(null, row, row);
        shadowOf(main).getNextStartedActivityForResult();
        this.controller = Robolectric.buildActivity(Audio236378.class, shadowOf(main).getNextStartedActivity()).setup();
        this.activity = this.controller.get();
        this.deliver();
    }

    /** Hands the intents the screen sent to AudioService to it, as the system does, and lets it work. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            this.audio.withIntent(intent).startCommand(0, 1);
        }
        idle(100);
    }

    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(final int id) {
        return text(this.activity.findViewById(id));
    }

    private static String text(final Dialog dialog, final int id) {
        return text(dialog.findViewById(id));
    }

    /** A text view's text, null while it is hidden. */
    private static String text(final View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private View row(final int index) {
        return ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
    }

    private void menu(final int id) {
        shadowOf(this.activity).clickMenuItem(id);
        idle(0);
    }

    /** Long-presses a track and picks an item of its context menu. */
    private void pick(final int row, final int title) {
        this.row(row).performLongClick();
        final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (this.activity.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        idle(0);
    }

    /** Lets the track info lookup that the screen started end and hand on its result. */
    private Dialog trackInfo() throws Exception {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        idle(0);
        return shadowOf(this.activity).getDialogById(2);
    }

    private Intent sent() {
        return shadowOf(this.activity).getNextStartedActivity();
    }

    private static int type(final Intent setRingtone) {
        return setRingtone.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0);
    }

    @Test
    public void listShowsTheAlbumsTracks() {
        this.launch();
        assertEquals("Album 236378", this.activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Second track", text(this.row(1).findViewById(R.id.row_title)));
        assertEquals("The album's radio station", text(this.row(2).findViewById(R.id.row_description)));
        // The album has no web source to expand: its list comes from its arrays, with no refresh.
        assertNull(shadowOf(this.app).getNextStartedService());
        assertNull(shadowOf(this.activity).getOptionsMenu().findItem(R.id.refresh));
        assertNotNull(shadowOf(this.activity).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        this.launch();
        this.row(1).performClick();
        this.deliver();
        assertTrue(this.service.isPlaying());
        assertEquals("Second track", this.text(R.id.track_title));
        assertEquals("1:00", this.text(R.id.time_total));
        assertEquals(60000, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(this.row(1).isActivated());
        idle(5100);
        assertEquals("0:05", this.text(R.id.time_current));
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());

        this.click(R.id.pause);
        this.deliver();
        assertTrue(this.service.isPaused());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        // The time blinks while paused.
        final int shown = this.activity.findViewById(R.id.time_current).getVisibility();
        idle(500);
        assertTrue(shown != this.activity.findViewById(R.id.time_current).getVisibility());
        this.click(R.id.play);
        this.deliver();
        assertTrue(this.service.isPlaying());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void theControlsSkipSeekAndStop() {
        this.launch();
        this.row(1).performClick();
        this.deliver();
        this.click(R.id.next);
        this.deliver();
        assertEquals("Live radio", this.text(R.id.track_title));
        this.click(R.id.prev);
        this.deliver();
        assertEquals("Second track", this.service.getCurrentItem().title);

        final SeekBar bar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(100);
        assertEquals(30, this.service.getPosition() / 1000);
        assertEquals("0:30", this.text(R.id.time_current));

        this.menu(R.id.stop);
        this.deliver();
        assertTrue(this.service.isStopped());
        assertEquals("", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAfterARestart() {
        this.launch();
        this.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service.getRepeatMode());
        this.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());

        this.controller.pause().stop().destroy();
        this.startAudioService();
        this.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
        this.menu(R.id.shuffle_mode_off);
        this.click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, this.service.getRepeatMode());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackScrollsToIt() {
        this.launch();
        this.menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        this.row(1).performClick();
        this.deliver();
        final LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) this.activity.findViewById(R.id.recycler)).getLayoutManager();
        assertEquals(0, rows.findFirstCompletelyVisibleItemPosition());
        ShadowToast.reset();
        this.menu(R.id.goto_current_track);
        idle(100);
        assertEquals(1, rows.findFirstCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAppsTone() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        this.launch();
        this.pick(0, R.string.audio_context_menu_track_info);
        final Dialog dialog = this.trackInfo();
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2009", text(dialog, R.id.year_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
        assertNull(shadowOf(this.activity).getDialogById(3));
    }

    /** A stream server on loopback, reached through the JVM's proxy setting; counts the page's fetches. */
    private AtomicInteger serveStatistics(final int status, final String page) throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        return asked;
    }

    @Test
    public void trackInfoShowsTheStreamsStatistics() throws Exception {
        this.serveStatistics(200, "<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        this.launch();
        this.pick(2, R.string.audio_context_menu_track_info);
        final Dialog dialog = this.trackInfo();
        assertEquals("Live radio\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 9\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
        final AtomicInteger asked = this.serveStatistics(404, "<html><body>Not Found</body></html>");
        this.launch();
        this.pick(2, R.string.audio_context_menu_track_info);
        assertNull(text(this.trackInfo(), R.id.shoutcast_text));
        this.pick(2, R.string.audio_context_menu_track_info);
        this.trackInfo();
        assertEquals(1, asked.get());
        assertTrue(this.activity.showingTrackInfo);
    }

    @Test
    public void trackInfoFallsBackToTheTracksOwnTextOrTellsItFailed() throws Exception {
        this.launch();
        // The tone's file can not be opened (its folder is gone): its own title and description show.
        this.service.getPlaylist().folder = "gone";
        this.pick(0, R.string.audio_context_menu_track_info);
        final Dialog dialog = this.trackInfo();
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
        // The progress dialog brought back (as after a rotation) with no track left to look up.
        dialog.dismiss();
        this.activity.showDialog(3);
        idle(0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.activity).getDialogById(3));
    }

    /** The system's app op that the "modify system settings" screen turns on or off. */
    private void allowWriteSettings(final boolean allowed) {
        shadowOf((AppOpsManager) this.app.getSystemService(Application.APP_OPS_SERVICE)).setMode("android:write_settings",
                Process.myUid(), this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the settings permission dialog; gives the screen it opened, if any. */
    private ShadowActivity.IntentForResult answerSettingsDialog(final int button) {
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ask.getButton(button).performClick();
        idle(0);
        return shadowOf(this.activity).getNextStartedActivityForResult();
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSoundAsksForThePermissionsOnce() {
        ShadowEnvironment.setExternalStorageState("mounted");
        this.allowWriteSettings(false);
        this.launch();
        this.pick(0, R.string.audio_context_menu_ringtone);
        final ShadowActivity.IntentForResult settings = this.answerSettingsDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + P, settings.intent.getDataString());
        this.allowWriteSettings(true);
        shadowOf(this.activity).receiveResult(settings.intent, -1, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(this.activity).getLastRequestedPermission();
        assertEquals(WES, storage.requestedPermissions[0]);
        shadowOf(this.app).grantPermissions(WES);
        this.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});

        final Intent set = shadowOf(this.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, type(set));
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).title);
        // With both permissions held, the next sounds are set at once.
        this.pick(1, R.string.audio_context_menu_notification_sound);
        this.pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, type(shadowOf(this.app).getNextStartedService()));
        assertEquals(RingtoneManager.TYPE_ALARM, type(shadowOf(this.app).getNextStartedService()));
    }

    @Test
    public void noSoundIsSetWithoutStorageForALiveStreamOrWithARefusedPermission() {
        shadowOf(this.app).grantPermissions(WES);
        this.launch();
        this.pick(0, R.string.audio_context_menu_ringtone);
        assertEquals("No storage to save the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("mounted");
        this.pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        this.allowWriteSettings(false);
        this.pick(0, R.string.audio_context_menu_ringtone);
        assertNull(this.answerSettingsDialog(DialogInterface.BUTTON_NEGATIVE));
        this.pick(0, R.string.audio_context_menu_alarm_sound);
        // Back from the settings screen without the permission.
        shadowOf(this.activity).receiveResult(this.answerSettingsDialog(DialogInterface.BUTTON_POSITIVE).intent, 0, null);
        this.allowWriteSettings(true);
        shadowOf(this.app).denyPermissions(WES);
        this.pick(0, R.string.audio_context_menu_notification_sound);
        final ShadowActivity.PermissionsRequest storage = shadowOf(this.activity).getLastRequestedPermission();
        this.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {-1});
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        this.launch();
        this.pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Second track " + TRACK2, this.sent().getStringExtra(Intent.EXTRA_TEXT));
        this.row(0).performClick();
        this.deliver();
        this.menu(R.id.share);
        assertEquals("Listening to Tone", this.sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStateIsKeptAcrossARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        this.launch();
        this.row(1).performClick();
        this.deliver();
        this.pick(0, R.string.audio_context_menu_track_info);
        this.trackInfo();

        this.controller.recreate();
        this.activity = this.controller.get();
        idle(100);
        assertTrue(this.service.isPlaying());
        assertEquals("Second track", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        assertTrue(this.row(1).isActivated());
        // The platform shows the info dialog again, filled from the kept state (Robolectric's
        // activity keeps no managed dialogs, so the test asks for it).
        assertTrue(this.activity.showingTrackInfo);
        this.activity.showDialog(2);
        assertEquals("Artist", text(shadowOf(this.activity).getDialogById(2), R.id.artist_text));
    }

    @Test
    public void anotherAlbumPlayingIsLeftAlone() {
        final Playlist other = new Playlist.PlaylistBuilder("Audio236373/other", "Other").addTracks(new String[] {TRACK2},
                new String[] {"Other track"}, new String[] {""}, new String[] {"remote_file"}).build();
        this.service.setPlaylist(other);
        this.audio.withIntent(new Intent(this.service.getPlayAction()).putExtra(P + ".extra.TRACK_INDEX", 0)).startCommand(0, 1);
        this.launch();
        assertTrue(this.service.getPlaylist() == other);
        assertEquals("No track", this.text(R.id.track_title));
        // Next only moves this album's own selection.
        this.click(R.id.next);
        assertNull(shadowOf(this.app).getNextStartedService());
        idle(100);
        assertTrue(this.row(0).isActivated());
        assertEquals("Other track", this.service.getCurrentItem().title);
    }

    @Test
    public void aServiceWithAnEmptyPlaylistIsGivenTheAlbum() {
        this.service.setPlaylist(new Playlist.PlaylistBuilder("Audio236373/empty", "").addTracks(new String[0],
                new String[0], new String[0], new String[0]).build());
        this.launch();
        assertEquals("Live radio", this.service.getPlaylist().getItem(2).title);
    }

    @Test
    public void aTrackWithNoTitleIsShownByItsAddress() throws Exception {
        this.launch();
        this.service.getPlaylist().getItem(1).title = "";
        this.pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + TRACK2, this.sent().getStringExtra(Intent.EXTRA_TEXT));
        this.pick(1, R.string.audio_context_menu_track_info);
        assertEquals("This track has no title", text(this.trackInfo(), R.id.title_text));
    }
}
