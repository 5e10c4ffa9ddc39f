/*
 * Runs Audio236384 end to end from the launcher. It uses a real AudioService and
 * Audio236384_PlaylistManager built by Robolectric, a loopback HttpServer that answers the M3U
 * list and the stream statistics, and media lengths declared to ShadowMediaPlayer. Every user
 * action goes through click, menu or contextMenu, and each of these ends in pump. pump hands the
 * intents the app started to those service instances and idles the main looper between them, so
 * replies reach the screen before the test checks it. Tests change the volatile m3u and statistics
 * fields to alter what the server answers; null makes it answer 404. Track-info lookups run off
 * the main thread, and lookedUp waits for them.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The album screen Audio236384 as a user runs it from the launcher. The album's M3U source and a
 * stream's statistics are served on loopback (the JVM's HTTP proxy points there); the sound comes
 * from AudioService, with the media declared as the device would find them. The intents the screen
 * starts are handed to the services as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio236384Test {
    /**
     * The M3U's relative entry song-a.mp3 resolves to this address, as the share text checks.
     */
    private static final String SONG = "http://media.example.com/audio236384/song-a.mp3";
    /**
     * An absolute M3U entry with length -1, declared below as a one-hour source.
     */
    private static final String RADIO = "http://radio.example.com:8000/live";
    /**
     * SetRingtoneService extra keys are this prefix followed by AUDIO_ITEM or RINGTONE_TYPE.
     */
    private static final String RINGTONE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";

    private Application app;
    private HttpServer server;
    /**
     * The list holds two entries, Song A at 60 s and Radio. The field is volatile because the
     * server thread reads it while tests write it.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:60,Song A\nsong-a.mp3\n#EXTINF:-1,Radio\n" + RADIO + "\n";
    /**
     * Served for paths ending in 7.html. The title test shows its last field, Band - Song, as the
     * stream's current song.
     */
    private volatile String statistics = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
    private DataSource tone;
    private ServiceController<AudioService> player;
    private Audio236384_PlaylistManager manager;
    /**
     * SetRingtoneService intents are collected here by pump instead of being run.
     */
    private final List<Intent> soundsToSet = new ArrayList<>();
    private ActivityController<Audio236384> controller;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Any other path, or a field set to null, leaves body null. String.valueOf then sends
            // the text "null" with a 404.
            final String body = path.endsWith(".m3u") ? this.m3u : path.endsWith("7.html") ? this.statistics : null;
            final byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        this.server.start();
        // Plain http requests for the example.com addresses go through this proxy, that is, to the
        // loopback server. tearDown clears both properties and stops the server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // The app's tone is known by its place in the app's file, the web tracks by their address.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        try (AssetFileDescriptor fd = this.app.getAssets().openFd("tone.wav")) {
            // With the transform, this key becomes app@ followed by the asset's offset, the same
            // key produced when the app opens tone.wav.
            this.tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // MediaInfo takes a duration and a preparation delay. The tone lasts 250 ms and is ready
        // at once; the web sources need 100 ms to prepare, which is why tests idle 100 ms after
        // starting them.
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        // A single service instance is shared: bindService connects to its binder and pump feeds
        // start intents to it, so this.player shows what the screen controls.
        this.player = Robolectric.buildService(AudioService.class).create();
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.player.get().onBind(new Intent()));
        // The intent service is only created; pump calls onHandleIntent on the test thread.
        this.manager = Robolectric.buildIntentService(Audio236384_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        // Drops the file descriptor transform set in setUp.
        DataSource.reset();
    }

    /** Taps the album's row in the launcher and opens the screen it starts. */
    private Audio236384 launch() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The launcher row is the index of this screen's class name in album_activities.
        shadowOf((ListView) main.findViewById(R.id.album_list)).performItemClick(Arrays.asList(
                main.getResources().getStringArray(R.array.album_activities)).indexOf(Audio236384.class.getName()));
        final Intent open = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        // setup takes the screen through create, start and resume, and pump then lets the services
        // answer what it started.
        this.controller = Robolectric.buildActivity(Audio236384.class, open).setup();
        this.pump();
        return this.controller.get();
    }

    /** Leaves the screen and opens it again from the launcher. */
    private Audio236384 reopen() {
        // The old screen is fully destroyed first, so the new one can only get its state from what
        // was stored or from the service.
        this.controller.pause().stop().destroy();
        return this.launch();
    }

    /** Hands the services the intents the screen started and lets the main thread run. */
    private void pump() {
        idle(0);
        // The loop takes one started service intent at a time and idles after each, so replies run
        // before the next one is read. It stops when none are left, and intents for other services
        // are dropped.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; idle(0)) {
            final String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1.
                this.player.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(Audio236384_PlaylistManager.class.getName())) {
                this.manager.onHandleIntent(intent);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                this.soundsToSet.add(intent);
            }
        }
    }

    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A view of the screen now open. */
    private <T extends View> T view(final int id) {
        return this.controller.get().findViewById(id);
    }

    private View row(final int index) {
        return ((RecyclerView) this.view(R.id.recycler)).getChildAt(index);
    }

    private static String text(final View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(final Dialog dialog, final int id) {
        return text(dialog.findViewById(id));
    }

    private void click(final View view) {
        view.performClick();
        this.pump();
    }

    /** The options menu; with an id, picks that item as a tap on the toolbar's menu does. */
    private Menu menu(final Audio236384 activity, final int id) {
        final Menu menu = ((Toolbar) this.view(R.id.toolbar)).getMenu();
        // An id of 0 only reads the menu without picking anything.
        if (id != 0) {
            menu.performIdentifierAction(id, 0);
            this.pump();
        }
        return menu;
    }

    /** Long-presses a row and picks the context menu item with this title. */
    private void contextMenu(final Audio236384 activity, final int index, final int title) {
        // The long press must be consumed; the context menu then appears as a list AlertDialog.
        assertTrue(this.row(index).performLongClick());
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The item is found by the text of the given string resource.
        shadowOf(items).performItemClick(shadowOf(items).findIndexOfItemContainingText(activity.getString(title)));
        this.pump();
    }

    /** Lets the running track-info lookup finish; gives the dialog that shows its result. */
    private static Dialog lookedUp(final Audio236384 activity) throws Exception {
        final TrackInfoTask<?, ?> task = activity.trackInfoTask;
        // The task is null when no lookup started. get waits at most 10 s and rethrows a failure,
        // and idle(0) then runs the step that shows the result.
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static void press(final Dialog dialog, final int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle(0);
    }

    private void allowSettings(final int mode) {
        // Sets the write-settings app op for this uid and package. MODE_ERRORED makes the screen
        // ask for settings access, and MODE_ALLOWED lets it go straight on.
        shadowOf((AppOpsManager) this.app.getSystemService(Application.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), mode);
    }

    @Test
    public void listShowsTheAlbumsTracks() {
        final Audio236384 activity = this.launch();
        assertEquals("Album 236384", activity.getSupportActionBar().getTitle().toString());
        // Tone comes first, ahead of the two M3U entries.
        assertEquals(3, ((RecyclerView) this.view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Tone", "Song A", "Radio"}[i], text(this.row(i).findViewById(R.id.row_title)));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        final Audio236384 activity = this.launch();
        this.click(this.row(1));
        // Waits out the 100 ms preparation of the web file.
        idle(100);
        assertTrue(this.player.get().isPlaying());
        assertEquals("Song A", text(this.view(R.id.track_title)));
        assertEquals("1:00", text(this.view(R.id.time_total)));
        assertEquals(60000, ((SeekBar) this.view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        // 100 + 2500 = 2600 ms, printed as 0:02.
        idle(2500);
        assertEquals("0:02", text(this.view(R.id.time_current)));

        this.click(this.view(R.id.pause));
        assertTrue(this.player.get().isPaused());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        // Paused: the time blinks.
        assertEquals(View.INVISIBLE, this.view(R.id.time_current).getVisibility());
        // After 500 ms the blinking time is shown again.
        idle(500);
        assertEquals(View.VISIBLE, this.view(R.id.time_current).getVisibility());
    }

    @Test
    public void theControlsPlayPauseSkipSeekAndStop() {
        final Audio236384 activity = this.launch();
        // Nothing plays yet: next moves the screen's own choice, play then plays it.
        this.click(this.view(R.id.next));
        this.click(this.view(R.id.next));
        // Two taps on next moved the choice to Song A, the second row.
        this.click(this.view(R.id.play));
        idle(100);
        assertEquals("Song A", this.player.get().getCurrentItem().title);
        this.click(this.view(R.id.next));
        idle(100);
        assertEquals("Radio", text(this.view(R.id.track_title)));
        this.click(this.view(R.id.prev));
        idle(100);
        assertEquals("Song A", text(this.view(R.id.track_title)));

        this.click(this.view(R.id.pause));
        final SeekBar seekBar = this.view(R.id.seekbar);
        // The seek happens while paused; 30000 ms prints as 0:30 at once, without playing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30000, this.player.get().getPosition());
        assertEquals("0:30", text(this.view(R.id.time_current)));
        this.click(this.view(R.id.play));
        assertTrue(this.player.get().isPlaying());

        // Stop from the menu clears the title and shows play again.
        this.menu(activity, R.id.stop);
        assertTrue(this.player.get().isStopped());
        assertEquals("", text(this.view(R.id.track_title)));
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAfterARestart() {
        final Audio236384 activity = this.launch();
        // Each indicator tap toasts the mode it switched to.
        this.click(this.view(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        this.click(this.view(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu then changes repeat from the current song to all tracks.
        this.menu(activity, R.id.repeat_mode_all);
        // After the relaunch, the checked menu items come from what was kept, and the same player
        // still holds both modes.
        final Menu menu = this.menu(this.reopen(), 0);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.get().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackAnswersFromTheMenu() {
        final Audio236384 activity = this.launch();
        // Before anything has played, the answer is a toast.
        this.menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheAlbumAgainWithTheSpinnerShowing() {
        final Audio236384 activity = this.launch();
        // The extra entry is served at the next fetch of the list.
        this.m3u += "#EXTINF:90,Song B\nsong-b.mp3\n";
        final Menu menu = this.menu(activity, 0);
        // Called directly, not through menu, so the spinner can be checked before pump lets the
        // manager answer.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        this.pump();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        final PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) this.view(R.id.recycler)).getAdapter();
        assertEquals(4, rows.getItemCount());
        assertEquals("Song B", ((AudioItem) rows.getItem(3)).title);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        // Keyed by the tone's data source, so it must be added before the launch.
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        final Audio236384 activity = this.launch();
        this.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        final Dialog dialog = lookedUp(activity);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("2009", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatisticsOrFallsBackToItsTitle() throws Exception {
        final Audio236384 activity = this.launch();
        this.contextMenu(activity, 2, R.string.audio_context_menu_track_info);
        Dialog dialog = lookedUp(activity);
        // The track title, a blank line, then the last field of the statistics.
        assertEquals("Radio\n\nBand - Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 of 9\n"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button closes the box and clears the flag.
        assertFalse(activity.showingTrackInfo);

        // A server without statistics: the dialog shows what the album tells of the stream.
        this.statistics = null;
        // Reopening starts a fresh lookup against the server that now answers 404.
        final Audio236384 again = this.reopen();
        this.contextMenu(again, 2, R.string.audio_context_menu_track_info);
        dialog = lookedUp(again);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The tracks of an M3U list", text(dialog, R.id.description_text));
    }

    @Test
    public void aTrackIsSetAsRingtoneAfterTheSettingsAndStoragePermissionsAreGiven() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With access refused, the ringtone pick first shows a box; its positive button opens the
        // settings screen for a result.
        this.allowSettings(AppOpsManager.MODE_ERRORED);
        final Audio236384 activity = this.launch();
        this.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity screen = shadowOf(activity);
        final Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + this.app.getPackageName(), settings.getDataString());

        this.allowSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with access now allowed leads to a storage permission request.
        screen.receiveResult(settings, 0, null);
        final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, pump collects the intent for the ringtone.
        this.pump();
        // Once given, the permissions are not asked again.
        this.contextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        this.contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, this.soundsToSet.size());
        // The order matches the three picks: ringtone, notification sound, alarm.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals("Tone", ((AudioItem) this.soundsToSet.get(i).getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
            assertEquals(types[i], this.soundsToSet.get(i).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void aTrackIsShared() {
        final Audio236384 activity = this.launch();
        this.contextMenu(activity, 1, R.string.audio_context_menu_share);
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song A " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));

        // The radio plays, and share from the menu then uses the current track.
        this.click(this.row(2));
        this.menu(activity, R.id.share);
        assertEquals("Listening to Radio " + RADIO, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theScreenKeepsItsStateAcrossARotation() throws Exception {
        Audio236384 activity = this.launch();
        this.click(this.row(1));
        idle(100);
        this.click(this.view(R.id.pause));
        this.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        lookedUp(activity);

        this.controller.recreate();
        // pump lets the recreated screen's service intents reach the player and manager.
        this.pump();
        activity = this.controller.get();
        assertEquals("Song A", text(this.view(R.id.track_title)));
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        assertTrue(this.player.get().isPaused());
        assertEquals(3, ((RecyclerView) this.view(R.id.recycler)).getAdapter().getItemCount());
        // What the track info dialog shows is kept for Android to show it again.
        assertTrue(activity.showingTrackInfo);
        assertEquals("Tone", activity.trackInfoTitle);
    }

    @Test
    public void anAlbumThatCanNotBeExpandedLeavesAnEmptyList() {
        // The 404 leaves the list without an adapter and the refresh spinner not running.
        this.m3u = null;
        final Audio236384 activity = this.launch();
        assertNull(((RecyclerView) this.view(R.id.recycler)).getAdapter());
        assertNull(MenuItemCompat.getActionView(this.menu(activity, 0).findItem(R.id.refresh)));
        // next with no list only toasts, and play leaves the player stopped.
        this.click(this.view(R.id.next));
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        this.click(this.view(R.id.play));
        assertTrue(this.player.get().isStopped());
    }

    @Test
    public void aStoredTrackWithNoTitleOrNoFileStillShowsWhatIsKnown() throws Exception {
        // The arrays line up per track: file, title, description and type. The first track has an
        // empty title and description, and the second names a file the assets lack.
        final Playlist stored = new Playlist.PlaylistBuilder("Audio236384/playlist_719276_613285_236384", "").addTracks(
                new String[] {"tone.wav", "lost.wav"}, new String[] {"", "Lost"}, new String[] {"", "Not shipped"},
                new String[] {"asset", "asset"}).build();
        new Playlist.PlaylistFileStore(stored).save(this.app, "Audio236384_playlist.json");
        final Audio236384 activity = this.launch();
        // With an empty title, the row shows the file name.
        assertEquals("tone.wav", text(this.row(0).findViewById(R.id.row_title)));
        this.contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.track_has_no_title), text(lookedUp(activity), R.id.title_text));
        this.contextMenu(activity, 0, R.string.audio_context_menu_share);
        // The share text falls back to the file name and carries no address.
        assertEquals("Listening to tone.wav", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A file that can not be opened: the dialog shows the title and description alone.
        final Audio236384 again = this.reopen();
        this.contextMenu(again, 1, R.string.audio_context_menu_track_info);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog is kept under id 3, but the box shown still carries the stored title and
        // description.
        assertNull(shadowOf(again).getDialogById(3));
        assertEquals("Lost", text(dialog, R.id.title_text));
        assertEquals("Not shipped", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithNoTrackClosesWithAnErrorToast() {
        final Audio236384 activity = this.launch();
        // Opening dialog 3 directly, with no track chosen.
        activity.showDialog(3);
        idle(0);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsAndLiveStreamsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.allowSettings(AppOpsManager.MODE_ERRORED);
        final Audio236384 activity = this.launch();
        this.contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // The negative button starts no settings screen.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        this.allowSettings(AppOpsManager.MODE_ALLOWED);
        this.contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied storage permission sets no sound.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        this.pump();
        assertTrue(this.soundsToSet.isEmpty());

        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the radio; the toast names the alarm sound and nothing is sent.
        this.contextMenu(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(this.soundsToSet.isEmpty());
    }
}
