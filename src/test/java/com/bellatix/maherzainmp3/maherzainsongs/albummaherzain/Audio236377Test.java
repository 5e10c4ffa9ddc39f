/*
 * Drives the Audio236377 album screen end to end under Robolectric, with a real AudioService and a
 * loopback HTTP server standing in for every web host the screen asks. setUp starts the server and
 * points the JVM's HTTP proxy at it, so the PLS list and the stream statistics come from the pages
 * map. It also gives ShadowMediaPlayer each track's duration and binds the service. launch opens
 * the screen from the launcher's row. The click, menu, pick and play helpers each end with pump,
 * which hands every queued service start to its service and runs the main looper until nothing
 * more is started. Only then do the assertions read views, toasts, dialogs or the service.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Album screen Audio236377 from the launcher, its PLS list served on loopback through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio236377Test.ManagedDialogs.class)
public class Audio236377Test {
    /** The platform's managed dialogs (Robolectric's own prepare a dialog once and lose it on a rotation). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands in for; both overrides forward their calls to it.
         */
        @RealObject
        private Activity activity;

        /**
         * Runs Activity's own showDialog on the real object, so the platform's managed-dialog
         * bookkeeping keeps the dialog by id and restores it on recreate, as
         * keepsItsStateAcrossARotation expects. Returns whatever the platform returns.
         */
        @Implementation
        protected boolean showDialog(final int id, final Bundle args) {
            return reflector(Platform.class, this.activity).showDialog(id, args);
        }

        /**
         * Forwards to the platform's removeDialog, so a dialog the screen drops is also dropped
         * from the managed set and is not restored after a rotation.
         */
        @Implementation
        protected void removeDialog(final int id) {
            reflector(Platform.class, this.activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }
    }

    /**
     * The address the screen gives the PLS's relative song.mp3 entry. ShadowMediaPlayer knows the
     * track by this exact string, and the share test expects it verbatim.
     */
    private static final String SONG = "http://media.example.com/audio236377/song.mp3";
    /**
     * Three entries: a live stream with length -1, then two relative files of 180 and 240 seconds.
     * With the Tone row listed first, they make the four rows Tone, Radio, Song, Encore.
     */
    private static final String PLS = "[playlist]\nFile1=http://radio.example.com:8000/live\nTitle1=Radio\nLength1=-1\n"
            + "File2=song.mp3\nTitle2=Song\nLength2=180\nFile3=encore.mp3\nTitle3=Encore\nLength3=240\nNumberOfEntries=3\n";
    /**
     * Statistics page served at /7.html. Its comma fields become the dialog lines the track-info
     * test checks: 12 listeners of 9, peak 30, max 100, 128 kbps, then the song title.
     */
    private static final String STATS = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
    /**
     * Prefix of SetRingtoneService's extra keys; AUDIO_ITEM and RINGTONE_TYPE are appended to it.
     */
    private static final String RINGTONE = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.SetRingtoneService.";

    /**
     * Application under test; its shadow records bindings and service starts.
     */
    private Application app;
    /**
     * Started anew for each test and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * Path to page body, read by the server thread on each request. Tests change it between
     * requests, and a path with no entry is answered 404.
     */
    private final Map<String, String> pages = new HashMap<>();
    /** The server answers once this is down. */
    private volatile CountDownLatch held = new CountDownLatch(0);
    /** What the screen asked of the ringtone service. */
    private final List<Intent> ringtones = new ArrayList<>();
    /**
     * Controller of the one AudioService made in setUp; every bindService to AudioService reaches
     * this instance.
     */
    private ServiceController<AudioService> audio;
    /**
     * Controller of the screen opened by the latest launch; a second launch replaces it.
     */
    private ActivityController<Audio236377> screen;
    /**
     * Key of the tone asset, under which the player's duration and the tag reader's metadata are
     * registered.
     */
    private DataSource tone;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back below for the proxy setting; backlog
        // 0 takes the default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            try {
                // Each request waits until held reaches zero. With the default zero-count latch it
                // goes straight on; after 10 seconds it is answered anyway, because await's false
                // result is ignored.
                this.held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the server thread, then serves the page as usual.
                Thread.currentThread().interrupt();
            }
            final String body = this.pages.get(exchange.getRequestURI().getPath());
            // A path missing from pages is answered with a small HTML body and status 404, which
            // the tests use for a list or statistics that cannot be fetched.
            final byte[] bytes = (body == null ? "<html>Not Found</html>" : body).getBytes(StandardCharsets.UTF_8);
            // The length sent must match the bytes written next; a positive length fixes the
            // response's Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        // With http.proxyHost set, HttpURLConnection sends plain http requests for any host to the
        // loopback server. The example hosts are never resolved, and only the path picks the page.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getAddress().getPort()));
        this.pages.put("/audio236377/radio.pls", PLS);
        // The tone is known by its place in the app's file, as the player and the tag reader see it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        // Opens the tone inside the app's asset file. The key is built from the descriptor's
        // offset through the transform set just before, and try-with-resources closes the
        // descriptor afterwards.
        try (AssetFileDescriptor fd = this.app.getAssets().openFd("tone.wav")) {
            this.tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // MediaInfo takes a duration and a preparation delay in milliseconds. The tone lasts 250
        // ms with no delay; the songs last 180000 and 240000 ms and prepare in 100 ms, which is
        // why play idles 100 ms.
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(180000, 100));
        // Encore's address is SONG with its one "song" replaced, matching the PLS's encore.mp3
        // entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG.replace("song", "encore")), new ShadowMediaPlayer.MediaInfo(240000, 100));
        // Binds the service's own binder for AudioService's component, so the screen's bindService
        // connects to this.audio rather than to a new service.
        this.audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
                this.audio.get().onBind(null));
        // Mounted storage lets the ringtone tests get past the storage check to the permission
        // steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Clears the proxy so no later test sends requests to the stopped server; DataSource.reset
        // drops the descriptor transform and registered keys.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        this.server.stop(0);
        DataSource.reset();
    }

    /** Taps the album's row in the launcher and opens the screen it starts. */
    private Audio236377 launch() {
        // setup takes the launcher through create, start and resume, so its album list is filled.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row is the index of this screen's class name in album_activities; a missing name
        // gives -1 and fails at getItem below.
        final int row = Arrays.asList(this.app.getResources().getStringArray(R.array.album_activities))
                .indexOf(Audio236377.class.getName());
        final ListView albums = (ListView) view(main, R.id.album_list);
        // Checks the row's label before tapping, so a wrong index fails here rather than opening
        // another album.
        assertEquals("Album 236377", albums.getAdapter().getItem(row).toString());
        albums.performItemClick(null, row, row);
        // Taking the for-result record off the queue leaves it empty, so the ringtone tests later
        // read the settings screen's start and not this one.
        shadowOf(main).getNextStartedActivityForResult(); // the same start, recorded twice
        // Builds the screen from the very intent the launcher started, so its extras reach it, and
        // runs it up to resume.
        this.screen = Robolectric.buildActivity(Audio236377.class, shadowOf(main).getNextStartedActivity()).setup();
        // Delivers the list expansion the screen started on creation, so the rows exist when
        // launch returns.
        this.pump();
        return this.screen.get();
    }

    /** Hands each service what the screen started, until all is done. */
    @SuppressWarnings("unchecked")
    private void pump() {
        // idle(0) runs due looper tasks before each poll. A service result posted to the main
        // thread can start further services, and the loop picks those up as well; it ends only
        // when no start is queued.
        for (Intent next; (next = idle(0)) != null; ) {
            final String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Runs onStartCommand on the one bound instance, always with flags 0 and start id
                // 1.
                this.audio.withIntent(next).startCommand(0, 1);
                continue;
            }
            // Ringtone starts are recorded for the assertions and then run like any other service.
            if (name.equals(SetRingtoneService.class.getName())) {
                this.ringtones.add(next);
            }
            try {
                // Any other service is taken to be an IntentService. A fresh one is built,
                // created, and made to handle the intent on this thread. An unknown class fails
                // the test.
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the time pass; gives the next service start waiting. */
    private Intent idle(final long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due on
        // the way; 0 runs only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Removes and returns the oldest queued service start, or null when none is waiting.
        return shadowOf(this.app).getNextStartedService();
    }

    private static RecyclerView list(final Activity activity) {
        // Measures and lays out the list at 480 by 800 pixels, so the RecyclerView binds rows as
        // its children; getChildCount then counts the rows laid out in that area.
        final RecyclerView list = (RecyclerView) view(activity, R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** A view of an activity, a dialog or a row. */
    private static View view(final Object in, final int id) {
        // Anything that is not an Activity or a Dialog is cast to View; other types throw
        // ClassCastException.
        return in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static String text(final Object in, final int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) view(in, id)).getText().toString();
    }

    private static int visibility(final Object in, final int id) {
        // Gives View.VISIBLE, INVISIBLE or GONE.
        return ((View) view(in, id)).getVisibility();
    }

    private void click(final Activity activity, final int id) {
        // The pump afterwards delivers whatever the click started, such as a play or pause command
        // to AudioService.
        view(activity, id).performClick();
        this.pump();
    }

    private void menu(final Activity activity, final int id) {
        // clickMenuItem returns false when no item with that id is handled, which fails the test
        // here.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        this.pump();
    }

    /** Long-presses a row and picks the context menu entry of that title. */
    private void pick(final Audio236377 activity, final int row, final int title) {
        // The long press opens the row's context menu as an AlertDialog. Its items are matched by
        // their text against the string of title; the first match is clicked and pumped, and no
        // match fails with the missing entry's text.
        assertTrue(list(activity).getChildAt(row).performLongClick());
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                this.pump();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(title));
    }

    /** Opens the track info of a row and waits for its lookup; gives the dialog shown. */
    private Dialog trackInfo(final Audio236377 activity, final int row) throws Exception {
        this.pick(activity, row, R.string.audio_context_menu_track_info);
        // trackInfoTask is the screen's pending lookup. get waits up to 10 seconds and rethrows a
        // failure of the task, failing the test. It is null when the pick started no lookup.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        // Runs the result the finished lookup posted to the main thread, which shows the dialog
        // returned below.
        this.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private String shared(final Activity activity) {
        // The share is the next started activity; its EXTRA_TEXT is the text compared in the
        // tests.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void play(final Audio236377 activity, final int row) {
        // The pump delivers the play command, and idle(100) lets the remote tracks' 100 ms
        // preparation end, so playback has begun when this returns.
        list(activity).getChildAt(row).performClick();
        this.pump();
        this.idle(100);
    }

    private void allowWriteSettings(final int mode) {
        // Sets the write-settings app op for this app's uid and package. The tests use
        // MODE_ERRORED to send the screen to the settings screen and MODE_ALLOWED to let it go on.
        shadowOf((AppOpsManager) this.app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), mode);
    }

    /**
     * The latest dialog must be a support AlertDialog; button is one of DialogInterface's BUTTON_
     * constants, and idle(0) runs what its click posts.
     */
    private void press(final int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.idle(0);
    }

    @Test
    public void listsTheAlbumsTracksOnceItsPlsListIsExpanded() {
        // The screen's title is the launcher row's label.
        final Audio236377 activity = this.launch();
        assertEquals("Album 236377", activity.getTitle().toString());
        final RecyclerView list = list(activity);
        // Tone, then the three PLS entries in file order.
        assertEquals(4, list.getChildCount());
        final String[] titles = { "Tone", "Radio", "Song", "Encore" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }
        // Expanding the list also saves it in the app's files folder under this name.
        assertTrue(this.app.getFileStreamPath("Audio236377_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        final Audio236377 activity = this.launch();
        // Row 2 is Song: 180000 ms shows as 3:00 and is the seek bar's maximum.
        this.play(activity, 2);
        assertTrue(this.audio.get().isPlaying());
        assertEquals("Song", text(activity, R.id.track_title));
        assertEquals("3:00", text(activity, R.id.time_total));
        assertEquals(180000, ((SeekBar) view(activity, R.id.seekbar)).getMax());
        assertEquals(View.GONE, visibility(activity, R.id.play));
        assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
        // 100 ms of preparation in play, then 5500 ms of playback, shows as 0:05.
        this.idle(5500);
        assertEquals("0:05", text(activity, R.id.time_current));

        this.click(activity, R.id.pause);
        // The time hides at once on pause and shows again 500 ms later, the blink the comment
        // below describes.
        assertTrue(this.audio.get().isPaused());
        assertEquals(View.VISIBLE, visibility(activity, R.id.play));
        // While paused the time blinks.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.time_current));
        this.idle(500);
        assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));
        this.idle(500);
        this.click(activity, R.id.play);
        assertTrue(this.audio.get().isPlaying());
        // Paused time does not count, so about 5.5 seconds of playback gives 5.
        assertEquals(5, this.audio.get().getPosition() / 1000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));
    }

    @Test
    public void theControlsGoNextAndBackSeekAndStop() {
        final Audio236377 activity = this.launch();
        this.play(activity, 2);
        // Next from Song moves to Encore after its 100 ms preparation; prev goes back to Song.
        this.click(activity, R.id.next);
        this.idle(100);
        assertEquals("Encore", text(activity, R.id.track_title));
        this.click(activity, R.id.prev);
        this.idle(100);
        assertEquals("Song", this.audio.get().getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) view(activity, R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. The label shows 1:00 at
        // once, and after idle(0) the service is at 60 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        assertEquals("1:00", text(activity, R.id.time_current));
        this.idle(0);
        assertEquals(60, this.audio.get().getPosition() / 1000);

        // Stopping clears the title and resets the seek bar to 0.
        this.menu(activity, R.id.stop);
        assertTrue(this.audio.get().isStopped());
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndStayAfterARestart() {
        Audio236377 activity = this.launch();
        // The shuffle indicator turns shuffle on. After the menu sets repeat to single, the repeat
        // indicator moves it on to all songs, as the toast says.
        this.click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), getTextOfLatestToast());
        this.menu(activity, R.id.repeat_mode_single);
        this.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), getTextOfLatestToast());

        // The second launch binds the same AudioService instance, so the checked menu items must
        // agree with modes the service still holds.
        this.screen.pause().stop().destroy();
        activity = this.launch();
        final Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.audio.get().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        final Audio236377 activity = this.launch();
        // Nothing has played since launch, so there is no current track to go to.
        this.menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinnerMeanwhile() {
        final Audio236377 activity = this.launch();
        // Replaces the NumberOfEntries line with a fourth entry, so the refreshed list has five
        // rows.
        this.pages.put("/audio236377/radio.pls", PLS.replace("NumberOfEntries=3", "File4=new.mp3\nLength4=60"));
        // Clicked without pumping, so the spinner set as the refresh item's action view can be
        // seen before the fetch runs.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        final Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        this.pump();
        assertEquals(5, list(activity).getChildCount());
        // Once the fetch is delivered, the action view is removed again.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        // Tags are registered under the tone's key, the same key the screen's tag reader builds
        // from the asset.
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        final Dialog dialog = this.trackInfo(this.launch(), 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Maher Zain", text(dialog, R.id.artist_text));
        assertEquals("2009", text(dialog, R.id.year_text));
        // The description comes from the album's own list, not from the tags.
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatisticsOrFallsBackToItsTitle() throws Exception {
        // /7.html is the page the screen asks for the Radio row's statistics.
        this.pages.put("/7.html", STATS);
        final Audio236377 activity = this.launch();
        Dialog dialog = this.trackInfo(activity, 1);
        // The song title from the statistics is appended to the row's title after a blank line.
        assertEquals("Radio\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 9\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        // Closes the first dialog before the second lookup.
        this.press(DialogInterface.BUTTON_POSITIVE);

        // A server without statistics: its stream is kept, the dialog shows what the list knows.
        this.pages.remove("/7.html");
        // The page now gives 404: the title stays the row's own, the statistics are hidden, and
        // lastBadHtml holds the stream's address.
        dialog = this.trackInfo(activity, 1);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
        assertEquals("http://radio.example.com:8000/live", activity.lastBadHtml);
    }

    @Test
    public void trackInfoThatArrivesWhileTheScreenTurnsIsReportedLost() throws Exception {
        this.pages.put("/7.html", STATS);
        final Audio236377 activity = this.launch();
        // Holds the server, so the lookup cannot end before the test releases it.
        this.held = new CountDownLatch(1);
        this.pick(activity, 1, R.string.audio_context_menu_track_info);
        this.held.countDown();
        // Waits until the background lookup has its answer.
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        // The statistics arrive; the screen turns before it shows them.
        shadowOf(Looper.getMainLooper()).runOneTask();
        this.screen.recreate();
        this.pump();
        // The answer, posted for the old screen, is reported as lost on the recreated one.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundAfterThePermissions() {
        // With write settings refused, the ringtone pick first asks to open the settings screen.
        this.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        final Audio236377 activity = this.launch();
        this.pick(activity, 0, R.string.audio_context_menu_ringtone);
        this.press(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        this.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Settings are allowed on return, so the screen next asks for storage.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(this.app).grantPermissions(storage.requestedPermissions);
        // 0 is PERMISSION_GRANTED; the pump then runs the SetRingtoneService start this releases.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { 0 });
        this.pump();
        this.pick(activity, 0, R.string.audio_context_menu_notification_sound);
        this.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        // Each hands the tone to the ringtone service as that kind of sound (RingtoneManager's 1, 2, 4).
        assertEquals(3, this.ringtones.size());
        // Entries are in pick order: ringtone, notification, alarm.
        for (int i = 0; i < 3; i++) {
            assertEquals("Tone", ((AudioItem) this.ringtones.get(i).getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
            assertEquals(1 << i, this.ringtones.get(i).getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        }

        // A live stream can not become a sound.
        this.pick(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        this.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        final Audio236377 activity = this.launch();
        this.pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        this.press(DialogInterface.BUTTON_POSITIVE);
        // Back from the settings screen without the grant: no further request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        this.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the rationale flag set, the storage rationale dialog is shown before the request.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        this.pick(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.file_save_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        this.press(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED; nothing is handed to the ringtone service.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1 });
        this.pump();
        assertTrue(this.ringtones.isEmpty());
    }

    @Test
    public void sharesATrackFromItsMenuAndWhatPlaysFromTheOptions() {
        final Audio236377 activity = this.launch();
        this.pick(activity, 0, R.string.audio_context_menu_share);
        // The tone's share text has no address after the title.
        assertEquals("Listening to Tone", this.shared(activity));
        this.play(activity, 2);
        this.menu(activity, R.id.share);
        // Sharing from the options menu uses the playing track, Song, with its address.
        assertEquals("Listening to Song " + SONG, this.shared(activity));
    }

    /**
     * Relies on the ManagedDialogs shadow: the track info dialog is restored by the platform after
     * the rotation, together with the player's state.
     */
    @Test
    public void keepsItsStateAcrossARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        final Audio236377 activity = this.launch();
        this.play(activity, 2);
        this.trackInfo(activity, 0);
        final Audio236377 turned = this.screen.recreate().get();
        this.pump();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Maher Zain", text(dialog, R.id.artist_text));
        assertEquals("Song", text(turned, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(turned, R.id.pause));
        assertEquals(4, list(turned).getChildCount());
    }

    @Test
    public void aListThatCanNotBeFetchedLeavesNoPlaylist() {
        // With no pages, the PLS request gets 404.
        this.pages.clear();
        final Audio236377 activity = this.launch();
        assertEquals(0, list(activity).getChildCount());
        // No spinner is left when the fetch fails.
        assertNull(MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        this.click(activity, R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), getTextOfLatestToast());
        this.click(activity, R.id.play);
        // Play does nothing without a playlist.
        assertTrue(this.audio.get().isStopped());
    }

    @Test
    public void aSavedListsUntitledTrackAndMissingAssetShowWhatIsKnown() throws Exception {
        final String untitled = SONG.replace("song", "untitled");
        // A list saved under the screen's file name before launch is loaded in place of the served
        // PLS, so row 0 is Gone.
        final Playlist saved = new Playlist.PlaylistBuilder("Audio236377/playlist_719276_613285_236377", "Saved")
                .addTracks(new String[] { "gone.wav", untitled, SONG }, new String[] { "Gone", "", "Song" },
                        new String[] { "Removed since", "", "" }, new String[] { "asset", "remote_file", "remote_file" }).build();
        // The item's artist and year go into the share text below.
        saved.getItem(2).artist = "Maher Zain";
        saved.getItem(2).year = "2009";
        new Playlist.PlaylistFileStore(saved).save(this.app, "Audio236377_playlist.json");
        final Audio236377 activity = this.launch();

        Dialog dialog = this.trackInfo(activity, 0);
        assertEquals("Gone", text(dialog, R.id.title_text));
        // The missing asset's row still shows its saved title and description.
        assertEquals("Removed since", text(dialog, R.id.description_text));
        this.press(DialogInterface.BUTTON_POSITIVE);
        dialog = this.trackInfo(activity, 1);
        // An empty title is shown as the track_has_no_title string.
        assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        this.press(DialogInterface.BUTTON_POSITIVE);

        this.pick(activity, 1, R.string.audio_context_menu_share);
        // An untitled track is shared by its address alone.
        assertEquals("Listening to " + untitled, this.shared(activity));
        this.pick(activity, 2, R.string.audio_context_menu_share);
        // With artist and year known, the share text reads title (artist, year) address.
        assertEquals("Listening to Song (Maher Zain, 2009) " + SONG, this.shared(activity));
    }
}
