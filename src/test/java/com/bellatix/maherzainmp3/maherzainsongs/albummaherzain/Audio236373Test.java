/*
 * Exercises the Audio236373 album screen end to end. It opens from the launcher's list, starts
 * AudioService plus its playlist and ringtone intent services, and fetches the podcast feed and
 * stream statistics over HTTP. setUp starts a loopback HttpServer, points the JVM's HTTP proxy at
 * it, registers the tone and episode media with the player shadow, and binds a single AudioService
 * instance for the whole test. The serve helper then pulls each started service intent and runs it
 * on that instance or on a fresh intent service, idling the main looper between steps. Some tests
 * write the playlist file before launch, so the screen loads that list in place of the feed.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The album screen Audio236373, opened from the launcher, with its own tracks: the app's tone and
 * the album's podcast feed, served by a loopback server that the JVM's HTTP proxy points at. The
 * services it starts run as the system would run them; the AudioService it binds plays media
 * declared as the device would find them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio236373Test {
    /**
     * Both episodes are listed by the default feed and registered with the player in setUp, 90 s
     * and 60 s long.
     */
    private static final String EP1 = "http://media.example.com/audio236373/ep1.mp3";
    private static final String EP2 = "http://media.example.com/audio236373/ep2.mp3";

    private Application app;
    private HttpServer server;
    /**
     * volatile because the server thread reads the feed while a test may swap it before a refresh
     * or launch; the initializer runs before setUp, so each test starts with both episodes.
     */
    private volatile String feed = feed("Episode 1", EP1, "Episode 2", EP2);
    private ServiceController<AudioService> audio;
    private ActivityController<Audio236373> controller;

    @Before
    public void setUp() throws IOException {
        this.app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which the proxy properties then read back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            // Through an HTTP proxy the client sends the absolute address, so the request URI
            // carries the example host as well as the path.
            final String path = exchange.getRequestURI().getPath();
            // feed.xml gets the current feed and any .mp3 gets the 9-byte body "ID3 audio". The
            // statistics page answers only for a host starting with "radio" at /7.html, so a
            // "down" host gets a 404 there. Anything else yields null.
            final String body = path.endsWith("feed.xml") ? this.feed : path.endsWith(".mp3") ? "ID3 audio"
                    : exchange.getRequestURI().getHost().startsWith("radio") && path.equals("/7.html")
                    ? "<html><body>12,1,30,100,9,128,Band - Song</body></html>" : null;
            // A null body becomes a 404 with a "Not Found" text; the content length is the exact
            // byte count of the body sent.
            final byte[] bytes = (body != null ? body : "Not Found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        this.server.start();
        // With these properties the app's http connections to the example hosts reach this server
        // and not the network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        // The tone is known by its place in the app's file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        try (AssetFileDescriptor tone = this.app.getAssets().openFd("tone.wav")) {
            // The tone is registered under the same transformed key the player will build from the
            // asset's descriptor: 250 ms long and ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()),
                    new ShadowMediaPlayer.MediaInfo(250, 0));
        }
        // The episodes take 100 ms to prepare, which is why idle advances the looper by 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(90000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Created once; binding and every started command go to this same service, so the tests
        // read its state directly.
        this.audio = Robolectric.buildService(AudioService.class).create();
        // Any bindService to AudioService now hands the activity this service's binder.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audio.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Cleared so the proxy and the descriptor transform do not leak into later tests; stop(0)
        // closes the server without a grace delay.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        DataSource.reset();
    }

    /** A podcast feed of these episodes: title (or null for none), address, ... */
    private static String feed(final String... episodes) {
        // Arguments come in pairs, a title at even index and its address after it; a null title
        // leaves out the title element, and an odd count would fail on the missing address.
        final StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
        for (int i = 0; i < episodes.length; i += 2) {
            feed.append("<item>").append(episodes[i] != null ? "<title>" + episodes[i] + "</title>" : "")
                    .append("<description>About it</description><enclosure url=\"").append(episodes[i + 1])
                    .append("\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    // ---- the jobs ----

    @Test
    public void theListShowsTheAlbumsTracks() {
        final Audio236373 activity = this.launch();
        assertEquals("Album 236373", String.valueOf(activity.getSupportActionBar().getTitle()));
        // The tone shipped with the app comes first, then one row per feed item in feed order.
        assertEquals(Arrays.asList("Tone", "Episode 1", "Episode 2"), this.rowTitles(activity));
        // The expanded list is saved for the next start, and the refresh spinner is gone.
        assertEquals(PlaylistStatus.SAVED, Audio236373_PlaylistManager.getStatus(activity));
        assertNull(this.menuItem(activity, R.id.refresh).getActionView());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        final Audio236373 activity = this.launch();
        this.row(activity, 1).performClick();
        // Runs the play command the tap started so the player prepares and the controls get its
        // state.
        this.serve();
        assertTrue(this.audio.get().isPlaying());
        assertEquals("Episode 1", this.text(activity, R.id.track_title));
        // 90000 ms shows as "1:30".
        assertEquals("1:30", this.text(activity, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s the bar should have moved at least 2 s, leaving room for the 100 ms
        // preparation.
        assertTrue(seekBar.getMax() == 90000 && seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), this.text(activity, R.id.time_current));
        // Paused: play comes back and the time blinks.
        click(activity, R.id.pause);
        this.serve();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final View time = activity.findViewById(R.id.time_current);
        // Visibility is captured and compared half a second later, so either phase of the blink
        // passes.
        final int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());
    }

    @Test
    public void playNextSeekPrevAndStopSteerTheService() {
        final Audio236373 activity = this.launch();
        final AudioService service = this.audio.get();
        click(activity, R.id.play);
        // Next from the idle start goes from the tone to Episode 1.
        click(activity, R.id.next);
        this.serve();
        assertEquals("Episode 1", this.text(activity, R.id.track_title));
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The label follows the drag at once, before the service has run the seek.
        assertEquals("0:30", this.text(activity, R.id.time_current));
        this.serve();
        // The position may drift up to 100 ms from 30000 while the player runs.
        assertEquals(30000, service.getPosition(), 100);
        click(activity, R.id.prev);
        this.serve();
        assertEquals("Tone", service.getCurrentItem().title);
        this.select(activity, R.id.stop);
        this.serve();
        assertTrue(service.isStopped());
        // After stop the title is blank, not the "No track" shown for an empty list.
        assertEquals("", this.text(activity, R.id.track_title));
    }

    @Test
    public void everyButtonOfTheControlsBarShowsOnAPhoneScreen() {
        final Audio236373 activity = this.launch();
        // Robolectric's default screen is 320 dp wide at 1 px a dp.
        for (final int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat }) {
            final View button = activity.findViewById(id);
            // Each button must have a width and end inside its parent, so none is squeezed off the
            // bar.
            assertTrue(button.getWidth() > 0 && button.getRight() <= ((View) button.getParent()).getWidth());
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAfterARestart() {
        Audio236373 activity = this.launch();
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat indicator goes round: off, the current song, all songs, off.
        for (final String toast : new String[] { "Repeating the current song", "Repeating all songs", "Repeat is off" }) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // After the indicator's full cycle repeat is off again; the menu then sets all tracks.
        this.select(activity, R.id.repeat_mode_all);
        click(activity, R.id.play);
        this.serve();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.audio.get().getRepeatMode());

        // The activity is destroyed and the pending service work is run before a fresh launch, so
        // the modes must come back from what was saved.
        this.controller.pause().stop().destroy();
        this.serve();
        activity = this.launch();
        assertTrue(this.menuItem(activity, R.id.shuffle_mode_on).isChecked());
        assertTrue(this.menuItem(activity, R.id.repeat_mode_all).isChecked());
        this.select(activity, R.id.shuffle_mode_off);
        // Rebuilding the menu makes the checked state reflect the newly chosen mode.
        activity.invalidateOptionsMenu();
        this.serve();
        assertTrue(this.menuItem(activity, R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        this.select(this.launch(), R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheAlbumAgainThroughItsPlaylistManager() {
        final Audio236373 activity = this.launch();
        // The third episode's address differs from the second's by its query, so it is a separate
        // item.
        this.feed = feed("Episode 1", EP1, "Episode 2", EP2, "Episode 3", EP2 + "?3");
        this.select(activity, R.id.refresh);
        // The spinner shows while the refresh is pending, before serve runs the playlist manager.
        assertNotNull(this.menuItem(activity, R.id.refresh).getActionView());
        this.serve();
        assertEquals(Arrays.asList("Tone", "Episode 1", "Episode 2", "Episode 3"), this.rowTitles(activity));
        assertNull(this.menuItem(activity, R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoShowsTheTrackAndItsTags() throws Exception {
        // Tags are keyed by the episode's address, which is the data source the lookup uses.
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        final View info = this.trackInfo(this.launch(), 1);
        assertEquals("Episode 1", this.text(info, R.id.title_text));
        assertEquals("The Band", this.text(info, R.id.artist_text));
        assertEquals("2009", this.text(info, R.id.year_text));
        assertEquals("About it", this.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // Only a live stream gets the statistics heading.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatistics() throws Exception {
        // A list saved with a live stream in it, as an album with a radio would hold.
        this.save(new String[] { "http://radio.example.com:8000/live" }, new String[] { "Radio" }, new String[] { "live_stream" });
        final View info = this.trackInfo(this.launch(), 0);
        // The expected text uses the platform line separator, the one the screen joins with.
        final String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Band - Song", this.text(info, R.id.title_text));
        // The numbers come from the comma-separated page the server returns for a "radio" host.
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 of 9", "Peak listeners: 30", "Max listeners: 100",
                "Bitrate: 128 kbps"), this.text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFallsBackToTheTitleWhenTheFileCannotBeOpened() throws Exception {
        // An asset name that is not in the app makes opening the file fail.
        this.save(new String[] { "gone.wav" }, new String[] { "Gone" }, new String[] { "asset" });
        final Audio236373 activity = this.launch();
        this.contextItem(activity, 0, 6);
        this.serve();
        final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Gone", this.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The lookup clears its pending item once the fallback box is shown.
        assertNull(activity.gettingTrackInfoItem);
    }

    @Test
    public void theLookupDialogWithNoTrackToLookUpClosesWithAToast() {
        final Audio236373 activity = this.launch();
        // As when the framework brings the lookup's progress back after its track is gone.
        activity.showDialog(3);
        this.serve();
        assertNull(shadowOf(activity).getDialogById(3));
        // With no track the dialog is dismissed and removed, leaving only the toast.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmAfterAskingThePermissions() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Audio236373 activity = this.launch();
        // With write-settings not yet granted, choosing the ringtone first shows the explanation
        // dialog.
        this.writeSettings(AppOpsManager.MODE_DEFAULT);
        this.contextItem(activity, 0, 1);
        assertEquals(activity.getString(R.string.write_settings_permission_request), this.text(
                ShadowDialog.getLatestDialog().findViewById(android.R.id.message), android.R.id.message));
        this.press(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the settings screen with the grant moves on to the storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED, so the ringtone service is started and serve runs it.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { 0 });
        this.serve();
        // The tone lands in the Ringtones folder; 2044 is the byte count read back from the stored
        // copy.
        assertEquals("Ringtones/tone.wav 2044", this.sound(RingtoneManager.TYPE_RINGTONE));
        // Both held now: set at once.
        this.contextItem(activity, 1, 2);
        this.contextItem(activity, 0, 3);
        this.serve();
        // 9 bytes is the "ID3 audio" body the server sends for the episode.
        assertEquals("Notifications/ep1.mp3 9", this.sound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Alarms/tone.wav 2044", this.sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTracksTitleAndAddress() {
        final Audio236373 activity = this.launch();
        this.contextItem(activity, 1, 4);
        // Group 4 shares; a track with an address sends its title followed by that address.
        assertEquals("Listening to Episode 1 " + EP1, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        this.row(activity, 0).performClick();
        this.serve();
        this.select(activity, R.id.share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The tone has no web address, so only its title is sent.
        assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStateIsKeptAcrossARotation() throws Exception {
        final Audio236373 activity = this.launch();
        this.row(activity, 1).performClick();
        this.serve();
        this.trackInfo(activity, 0);
        this.controller.recreate();
        this.serve();
        final Audio236373 rotated = this.controller.get();
        assertTrue(rotated != activity);
        assertEquals("Episode 1", this.text(rotated, R.id.track_title));
        assertEquals(Arrays.asList("Tone", "Episode 1", "Episode 2"), this.rowTitles(rotated));
        // The framework shows the saved dialog again (Robolectric's activity leaves that to the test).
        assertTrue(rotated.showingTrackInfo);
        rotated.showDialog(2);
        final View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone", this.text(info, R.id.title_text));
        assertEquals("A short tone shipped with the app", this.text(info, R.id.description_text));
    }

    // ---- rules and error paths ----

    @Test
    public void aStreamServerWithoutStatisticsGivesTheTitleAloneAndTheStreamIsKept() throws Exception {
        this.save(new String[] { "http://down.example.com:8000/live" }, new String[] { "Down" }, new String[] { "live_stream" });
        final Audio236373 activity = this.launch();
        final View info = this.trackInfo(activity, 0);
        assertEquals("Down", this.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failing statistics address is kept so the screen knows not to ask that server again.
        assertEquals("http://down.example.com:8000/live", activity.lastBad7Html);
    }

    @Test
    public void beforeItsPlaylistIsLoadedNextSaysThereIsNone() {
        // open skips serve, so the playlist manager has not run when next is pressed.
        click(this.open(), R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyPlaylistPlaysNothing() throws Exception {
        // Saving empty arrays gives a stored playlist with no tracks at all.
        this.save(new String[0], new String[0], new String[0]);
        final Audio236373 activity = this.launch();
        assertEquals(0, this.rowTitles(activity).size());
        click(activity, R.id.play);
        click(activity, R.id.next);
        this.serve();
        // Play and next on an empty list leave the service stopped and the title reading "No
        // track".
        assertTrue(this.audio.get().isStopped());
        assertEquals("No track", this.text(activity, R.id.track_title));
    }

    @Test
    public void aTrackWithNoTitleShowsItsAddressAndSaysItHasNoTitle() throws Exception {
        this.feed = feed(null, EP1);
        final Audio236373 activity = this.launch();
        // A track with no title is listed under its address.
        assertEquals(Arrays.asList("Tone", EP1), this.rowTitles(activity));
        assertEquals(activity.getString(R.string.track_has_no_title), this.text(this.trackInfo(activity, 1), R.id.title_text));
        this.contextItem(activity, 1, 4);
        // With no title the shared text holds only the address.
        assertEquals("Listening to " + EP1, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRefusedPermissionSetsNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Audio236373 activity = this.launch();
        this.writeSettings(AppOpsManager.MODE_DEFAULT);
        this.contextItem(activity, 0, 1);
        this.press(DialogInterface.BUTTON_NEGATIVE);
        // Declining the explanation opens no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Settings may be changed, but storage is refused.
        this.writeSettings(AppOpsManager.MODE_ALLOWED);
        this.contextItem(activity, 0, 3);
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, so nothing is set: no ringtone service is started and no alarm
        // sound exists.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { -1 });
        assertNull(shadowOf(this.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));
    }

    // ---- helpers ----

    /** Opens the album from the launcher, before its services have answered. */
    private Audio236373 open() {
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        final ListView albums = (ListView) main.findViewById(R.id.album_list);
        // The launcher row is found by the screen's class name's place in the album_activities
        // array, the list the launcher shows.
        final int row = Arrays.asList(main.getResources().getStringArray(R.array.album_activities)).indexOf(Audio236373.class.getName());
        albums.performItemClick(albums.getChildAt(row), row, row);
        // The launcher starts the album for a result; that intent is replayed on a controlled
        // activity.
        final Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cleared so later started-activity checks see only what the album itself starts.
        shadowOf(this.app).clearNextStartedActivities();
        this.controller = Robolectric.buildActivity(Audio236373.class, intent).setup();
        return this.controller.get();
    }

    /** Opens the album from the launcher and lets its playlist load. */
    private Audio236373 launch() {
        final Audio236373 activity = this.open();
        this.serve();
        return activity;
    }

    /** Runs the services that the screen started, as the system would, until none is left. */
    private void serve() {
        // A first idle lets the screen's startService calls and posted work happen before the
        // queue is read.
        idle();
        // Each service intent is taken off the queue in order, and the looper is idled after each,
        // so services started by a service are run too.
        for (Intent next; (next = shadowOf(this.app).getNextStartedService()) != null; idle()) {
            final String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Commands go to the one bound service instance, with flags 0 and start id 1.
                this.audio.withIntent(next).startCommand(0, 1);
            } else if (name.equals(Audio236373_PlaylistManager.class.getName())) {
                // Intent services are built fresh for each intent and their work runs
                // synchronously on this thread.
                Robolectric.buildIntentService(Audio236373_PlaylistManager.class, next).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, next).create().handleIntent();
            }
        }
    }

    /** Lets the player prepare (the media take 100 ms) and the broadcasts arrive. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Saves the album's playlist file as its manager writes it. */
    private void save(final String[] files, final String[] titles, final String[] types) throws IOException {
        // Writes the file under the name the screen reads at start, so launch loads these tracks
        // in place of the feed.
        new Playlist.PlaylistFileStore(new Playlist.PlaylistBuilder("Audio236373/playlist_719276_613285_236373", null)
                .addTracks(files, titles, new String[0], types).build()).save(this.app, "Audio236373_playlist.json");
    }

    private View row(final Audio236373 activity, final int index) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The fixed size makes the recycler lay out and bind its rows, so a holder exists for the
        // position asked for.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rowTitles(final Audio236373 activity) {
        final List<String> titles = new ArrayList<>();
        // The count comes from the adapter, and each row is laid out through row before its title
        // is read.
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(this.text(this.row(activity, i), R.id.row_title));
        }
        return titles;
    }

    private String text(final Object parent, final int id) {
        // Takes a View or an Activity as parent; any other type fails the cast.
        return String.valueOf(((TextView) (parent instanceof View ? ((View) parent).findViewById(id)
                : ((Activity) parent).findViewById(id))).getText());
    }

    private MenuItem menuItem(final Audio236373 activity, final int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of the options menu, as a tap on it does. */
    private void select(final Audio236373 activity, final int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Long-presses the row and picks the context menu's item of the group. */
    private void contextItem(final Audio236373 activity, final int index, final int group) {
        // Builds the menu the row creates on a long press, then runs the first item whose group
        // matches. Groups used here: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        this.row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Picks Track info on the row and waits for its lookup; gives the info dialog's view. */
    private View trackInfo(final Audio236373 activity, final int index) throws Exception {
        this.contextItem(activity, index, 6);
        // A lookup that runs on a task is awaited for up to 20 s; when no task was started there
        // is nothing to wait for.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        // serve then runs the work the lookup posted, so the latest dialog is the info box.
        this.serve();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps a button of the dialog on top. */
    private void press(final int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the dialog's click handling and anything it posts have run before the test goes
        // on.
        idle();
    }

    /** What the user has allowed on the system's "modify system settings" screen. */
    private void writeSettings(final int mode) {
        // Sets the write-settings mode for this app's uid and package, as the system's settings
        // screen would.
        shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), mode);
    }

    /** The default sound of the type: its folder and name in the media store, and its size. */
    private String sound(final int type) throws IOException {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        try (Cursor row = this.app.getContentResolver().query(uri, new String[] { "relative_path", "_display_name" }, null, null, null);
             InputStream in = this.app.getContentResolver().openInputStream(uri)) {
            // The media store path has its slashes stripped, so "Ringtones/" becomes "Ringtones".
            // The length is the byte count of the stored file, giving for example
            // "Ringtones/tone.wav 2044".
            row.moveToFirst();
            return row.getString(0).replace("/", "") + "/" + row.getString(1) + " " + in.readAllBytes().length;
        }
    }
}
