/*
 * Drives the album screen Audio236385 end to end under Robolectric. Each test opens the screen
 * from MainActivity's album list, then clicks views, menu items and context items, and checks the
 * views, toasts, dialogs and the AudioService the screen is bound to. Robolectric runs no started
 * service on its own, so deliver() drains the app's queue of started services: AudioService
 * intents go to the one bound instance, playlist-manager intents go to a fresh intent service, and
 * the rest come back for inspection. The media player and the metadata retriever are shadows fed
 * fixed media in setUp, and stream statistics come from a loopback HTTP server. Time moves only
 * through idle(), which advances the main looper's clock.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The album screen Audio236385, opened from the launcher, playing through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio236385Test {
    /**
     * Prefix of the extra keys on intents to SetRingtoneService; the tests append AUDIO_ITEM and
     * RINGTONE_TYPE to it.
     */
    private static final String SET = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";
    /**
     * Address of the album's second track. It keys the shadow media info and tags, and it is the
     * text expected wherever a track has no title or is shared.
     */
    private static final String SECOND = "http://media.example.com/audio236385/track2.mp3";

    private Application app;
    private ServiceController<AudioService> player;
    private AudioService service;
    private ActivityController<Audio236385> screen;
    private Audio236385 activity;
    /**
     * Set only by serve(); it stays null in other tests, which is why tearDown checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        this.app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted unless a test changes it, so the storage checks of the
        // ringtone paths pass by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media as the device finds them: the app's tone (250 ms) and the album's web track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        final AssetFileDescriptor tone = this.app.getAssets().openFd("tone.wav");
        // MediaInfo takes the duration and then the preparation delay: 250 ms with no delay for
        // the tone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        tone.close();
        // The web track lasts 60000 ms, shown as 1:00, and takes 100 ms to prepare, which the 100
        // ms idle in deliver() spans.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(60000, 100));
        this.startPlayer();
    }

    /** The player service that binding the screen reaches. */
    private void startPlayer() {
        // Each call makes a new service instance, so the restart in the shuffle test gets a player
        // with no state kept in memory.
        this.player = Robolectric.buildService(AudioService.class).create();
        this.service = this.player.get();
        // Registers this instance's binder for the AudioService component, so when the screen
        // binds it is handed the same object the tests inspect and feed intents to.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Drops the registered sources and the descriptor transform so the next test starts
        // without them.
        DataSource.reset();
        // The proxy properties set by serve() are JVM-wide; clearing them keeps later tests from
        // routing HTTP to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    @Test
    public void listsTheAlbumsTracksFromTheLauncher() {
        this.launch();
        // The title comes from the support action bar, so this also checks that the screen
        // installed its toolbar.
        assertEquals("Album 236385", this.activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Tone", "Second track", "Live radio"), this.rows());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        this.launch();
        this.play(1);
        assertEquals("Second track", this.text(R.id.track_title));
        assertEquals("1:00", this.text(R.id.time_total));
        assertEquals(60000, this.seekBar().getMax());
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        // About 2100 ms further into playback the current time reads 0:02, and the playing row is
        // marked activated.
        this.idle(2100);
        assertEquals("0:02", this.text(R.id.time_current));
        assertTrue(this.list().getChildAt(1).isActivated());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        this.launch();
        this.play(1);
        this.click(R.id.pause);
        assertTrue(this.service.isPaused());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
        final View time = this.activity.findViewById(R.id.time_current);
        // The visibility is noted at the moment of pausing; 500 ms later it must have flipped,
        // which is the blink.
        final int shown = time.getVisibility();
        this.idle(500);
        assertTrue(shown != time.getVisibility());
        this.click(R.id.play);
        assertTrue(this.service.isPlaying());
        // Resuming shows the time again whichever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void prevNextAndSeekMoveThePlayer() {
        this.launch();
        this.play(1);
        // From row 1, prev goes to row 0; the service and the title view are both checked so that
        // the view follows the service.
        this.click(R.id.prev);
        assertEquals("Tone", this.service.getCurrentItem().title);
        assertEquals("Tone", this.text(R.id.track_title));
        this.click(R.id.next);
        assertEquals("Second track", this.text(R.id.track_title));
        // Calls the seek bar's listener as if the user had dragged it (fromUser true) to 30000 ms;
        // 100 ms later the position is 30000 / 1000 = 30 s and the time reads 0:30.
        shadowOf(this.seekBar()).getOnSeekBarChangeListener().onProgressChanged(this.seekBar(), 30000, true);
        this.idle(100);
        assertEquals(30, this.service.getPosition() / 1000);
        assertEquals("0:30", this.text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        this.launch();
        this.play(1);
        assertTrue(shadowOf(this.activity).clickMenuItem(R.id.stop));
        // The stop only reaches the player once deliver() hands over the intents the screen
        // started.
        this.deliver();
        assertTrue(this.service.isStopped());
        assertEquals("", this.text(R.id.track_title));
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterARestart() {
        this.launch();
        this.click(R.id.indicator_shuffle);
        assertEquals(this.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        this.click(R.id.indicator_repeat);
        assertEquals(this.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(this.activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
        // The screen goes through its whole end, the player is destroyed, and a new AudioService
        // is bound, so the modes checked after relaunch must come from storage kept outside both
        // objects.
        this.screen.pause().stop().destroy();
        this.player.destroy();
        this.startPlayer();
        this.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
        assertTrue(this.menu(R.id.shuffle_mode_on).isChecked());
        assertTrue(this.menu(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        this.launch();
        this.play(0);
        shadowOf(this.activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(this.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheAlbumThroughItsPlaylistManager() {
        this.launch();
        // The album holds no web playlist or feed: its tracks are listed as they are, with no refresh item.
        assertNull(this.menu(R.id.refresh));
        // The item is not in the menu, but handing the handler a bare item with its id still
        // starts the playlist manager, which deliver() runs.
        assertTrue(this.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        this.deliver();
        // SAVED is the status the manager reports once the expanded playlist is stored; the rows
        // keep the same three titles.
        assertEquals(PlaylistStatus.SAVED, Audio236385_PlaylistManager.getStatus(this.activity));
        assertEquals(Arrays.asList("Tone", "Second track", "Live radio"), this.rows());
        // The screen took the expanded playlist and handed it to the player.
        assertSame(Audio236385_PlaylistManager.getCurrentPlaylist(), this.service.getPlaylist());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        // Tags are keyed by the track's address; no album tag is added, so the album line must be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(SECOND, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(SECOND, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        this.launch();
        final View info = this.trackInfo(1);
        assertEquals("Second track", this.text(info, R.id.title_text));
        assertEquals("Singer", this.text(info, R.id.artist_text));
        assertEquals("2009", this.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatistics() throws Exception {
        // The expected text maps the page's fields in order: 12 listeners, peak 30, max 100, the 9
        // in "12 of 9", bitrate 128, and the song title last.
        this.serve("<html><body>12,1,30,100,9,128,Evening Song</body></html>");
        this.launch();
        final View info = this.trackInfo(2);
        // Lines are joined with the platform separator, and the title is separated from the song
        // by a blank line.
        final String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Evening Song", this.text(info, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 of 9", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), this.text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFallsBackToTitleAndDescriptionOrTellsItFailed() throws Exception {
        this.launch();
        // An assets folder the app lacks: the file can not be opened.
        this.service.getPlaylist().folder = "missing";
        final View info = this.trackInfo(0);
        assertEquals("Tone", this.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // With the file unreadable, the title and the description come from the playlist item
        // itself.
        assertEquals("A short tone shipped with the app", this.text(info, R.id.description_text));
        // The progress dialog with no lookup behind it (e.g. the lookup ended while rotating).
        this.activity.showDialog(3);
        this.idle(0);
        // Showing the dialog with no lookup running ends in the failure toast rather than a dialog
        // that never closes.
        assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneAfterBothPermissionRequests() {
        // Write-settings starts out denied, so the ringtone choice first asks for it through a
        // dialog and the system settings screen.
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        this.launch();
        this.choose(0, R.string.audio_context_menu_ringtone);
        this.confirm(R.string.write_settings_permission_request);
        final Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is recorded before the result comes back, so it is in place when the screen
        // handles that result.
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is asked next, under request code 1 for the ringtone path.
        this.grantStorage(1);
        // The first intent left over by deliver() goes to SetRingtoneService; it carries the
        // chosen item and type 1 for a ringtone.
        final Intent set = this.deliver().get(0);
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(SET + "AUDIO_ITEM")).title);
        assertEquals(1, set.getIntExtra(SET + "RINGTONE_TYPE", 0));
    }

    @Test
    public void setsANotificationSoundAfterTheRationaleAndAnAlarmSoundAtOnce() {
        // With a rationale due, the storage request is preceded by the file-save explanation
        // dialog.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        this.launch();
        this.choose(1, R.string.audio_context_menu_notification_sound);
        this.confirm(R.string.file_save_permission_request);
        this.grantStorage(2);
        // The notification path asked under request code 2 and sends type 2.
        assertEquals(2, this.deliver().get(0).getIntExtra(SET + "RINGTONE_TYPE", 0));
        // Storage is granted by now, so the alarm choice sends type 4 at once, with no dialog or
        // request.
        this.choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, this.deliver().get(0).getIntExtra(SET + "RINGTONE_TYPE", 0));
    }

    @Test
    public void shareTellsWhatPlaysOrTheChosenTrack() {
        this.launch();
        this.play(1);
        // The share menu item describes the playing track with its title and address; the row's
        // context share gives only the title.
        shadowOf(this.activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Second track " + SECOND, this.shared());
        this.choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone", this.shared());
    }

    @Test
    public void rotationKeepsPlaybackAndTheTrackInfo() throws Exception {
        this.launch();
        this.play(1);
        this.trackInfo(1);
        // The screen is rebuilt from saved state; the test must fetch the new activity, and
        // idle(0) runs what the new instance posted.
        this.screen.recreate();
        this.activity = this.screen.get();
        this.idle(0);
        assertEquals("Second track", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        assertTrue(this.list().getChildAt(1).isActivated());
        // The track-info dialog is shown again by the new screen with the same content.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Second track", this.text(dialog.findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void aRefusedPermissionSetsNothing() {
        this.writeSettings(AppOpsManager.MODE_ERRORED);
        this.launch();
        this.choose(0, R.string.audio_context_menu_ringtone);
        this.confirm(R.string.write_settings_permission_request);
        // Back from the settings screen without the grant.
        shadowOf(this.activity).receiveResult(shadowOf(this.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // No storage request follows a refused settings grant.
        assertNull(shadowOf(this.activity).getLastRequestedPermission());
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        // With write-settings now allowed, the alarm choice moves on to the storage request, which
        // is answered with a denial under request code 3.
        this.choose(0, R.string.audio_context_menu_alarm_sound);
        this.activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(this.deliver().isEmpty());
    }

    @Test
    public void soundsThatCanNotBeSetAreRefused() {
        // Storage is granted, so the two refusals below come from the kind of track and the state
        // of the storage alone.
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.launch();
        // Row 2 is the live stream, which can not be saved as a sound.
        this.choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification sound has nowhere to be written, so no intent
        // reaches SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(this.deliver().isEmpty());
        // A device that is no phone has no ringtone.
        shadowOf((TelephonyManager) this.app.getSystemService(Application.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the ringtone item is left out of the context menu, so the lookup
        // returns null.
        assertNull(this.contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void anEmptyServicePlaylistTakesTheAlbums() {
        // A playlist built from an empty array of tracks, so it has size zero when the screen
        // binds.
        this.service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[0], null, null, null).build());
        this.launch();
        // On binding, the screen replaced the empty playlist with the album's 3 tracks.
        assertEquals(3, this.service.getPlaylist().size());
        this.play(0);
        assertEquals("Tone", this.service.getNowPlayingText());
    }

    @Test
    public void aTrackWithNoTitleShowsItsAddress() throws Exception {
        this.launch();
        // The title is emptied on the player's item; notifying the adapter and idling rebinds the
        // rows with the change.
        this.service.getPlaylist().getItem(1).title = "";
        this.list().getAdapter().notifyDataSetChanged();
        this.idle(0);
        assertEquals(SECOND, this.rows().get(1));
        // The info dialog shows a fixed text for the missing title, while the row and the share
        // text fall back to the address.
        assertEquals(this.activity.getString(R.string.track_has_no_title), this.text(this.trackInfo(1), R.id.title_text));
        this.choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + SECOND, this.shared());
    }

    /** Opens the album from its launcher row, as a user does. */
    private void launch() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The row is found by the screen's class name in the album list's array, so reordering the
        // array does not break the test.
        final int row = Arrays.asList(main.getResources().getStringArray(R.array.album_activities)).indexOf(Audio236385.class.getName());
        main.<ListView>findViewById(R.id.album_list).performItemClick(null, row, row);
        // The screen is built from the intent the launcher row started, and setup() runs create,
        // start, resume and visible in order.
        this.screen = Robolectric.buildActivity(Audio236385.class, shadowOf(main).getNextStartedActivity()).setup();
        this.activity = this.screen.get();
        this.idle(0);
    }

    /** Hands the services the intents the screen started, as the system does; gives the others. */
    private List<Intent> deliver() {
        final List<Intent> others = new ArrayList<>();
        // Pops intents until the queue is empty, so intents started while one is handled are
        // delivered in the same call.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The same controller is used every time because its service is the instance bound
                // to the screen.
                this.player.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio236385_PlaylistManager.class.getName())) {
                // A fresh intent service per intent; onHandleIntent runs on this thread, so its
                // work is done before the loop goes on.
                Robolectric.buildIntentService(Audio236385_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
        }
        // The 100 ms lets posted callbacks run and spans the web track's preparation delay.
        this.idle(100);
        return others;
    }

    private void play(final int row) {
        this.list().getChildAt(row).performClick();
        this.deliver();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        this.deliver();
    }

    private MenuItem contextItem(final int row, final int title) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        // The row fills the menu as a long press would; the item is matched by its title text, and
        // null means the screen did not offer it.
        this.list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (this.activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(final int row, final int title) {
        // Asserts that the screen handled the item; idle(0) then runs whatever it posted.
        assertTrue(this.activity.onContextItemSelected(this.contextItem(row, title)));
        this.idle(0);
    }

    /** The track info dialog of a row, once its lookup has ended. */
    private View trackInfo(final int row) throws Exception {
        this.choose(row, R.string.audio_context_menu_track_info);
        // The task is null when no lookup was started; otherwise get waits up to 10 s for the
        // background lookup, and idle(0) delivers its result to the main thread.
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        this.idle(0);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private void confirm(final int message) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message view is looked up in the dialog's decor view by the platform's message id.
        assertEquals(this.activity.getString(message), this.text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.idle(0);
    }

    private void grantStorage(final int requestCode) {
        // Checks the screen's last request: storage permission as the first entry, under the code
        // the path expects.
        final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(requestCode, request.requestCode);
        // The grant is made in the shadow app before the result is handed over, matching what the
        // screen would see on a real device.
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Sets the system's record of the app's WRITE_SETTINGS grant. */
    private void writeSettings(final int mode) {
        shadowOf((AppOpsManager) this.app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), mode);
    }

    private String shared() {
        // Takes the next activity the screen started; it must be an ACTION_SEND, whose text extra
        // is returned.
        final Intent send = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A stream server on loopback, reached through the JVM's proxy setting, whose 7.html is this page. */
    private void serve(final String page) throws IOException {
        // Port 0 lets the system pick a free port, which the proxy setting below then uses.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers any request whose path starts with /7.html, so the stream's real
        // host is never contacted.
        this.server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // Plain HTTP connections of the JVM go through this proxy, and that is how the screen's
        // lookup reaches this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
    }

    private MenuItem menu(final int id) {
        // Items are read from the toolbar's menu; findItem returns null for an id the menu lacks.
        return this.activity.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(id);
    }

    private RecyclerView list() {
        return this.activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        final List<String> titles = new ArrayList<>();
        // Only rows laid out as children are read; the album's three tracks all fit on the screen.
        for (int i = 0; i < this.list().getChildCount(); i++) {
            titles.add(this.text(this.list().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private SeekBar seekBar() {
        return this.activity.findViewById(R.id.seekbar);
    }

    private String text(final int id) {
        return this.text(this.activity.getWindow().getDecorView(), id);
    }

    private String text(final View parent, final int id) {
        return parent.<TextView>findViewById(id).getText().toString();
    }

    private void idle(final long millis) {
        // Moves the main looper's clock forward and runs every task due by then; 0 runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
