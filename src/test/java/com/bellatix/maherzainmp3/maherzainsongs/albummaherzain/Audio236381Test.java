/*
 * Drives the album screen from end to end under Robolectric. Each test opens it through the
 * launcher list, acts on rows, buttons, the toolbar menu and context menus, and then checks both
 * the views and the state of a live AudioService. setUp creates that service once and binds the
 * screen to it by handing Robolectric its binder. deliver() replays every service start the screen
 * asks for into the same controller, so the screen and the player share one instance. Track-info
 * lookups wait on a paused executor until awaitTrackInfo() drains it. setUp must run before
 * launch(), because the binding and the shadowed media data have to exist before the screen
 * starts.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album screen Audio236381 as a user runs it from the launcher, with the app's own data: two
 * tracks, the app's tone listed twice. The sound goes through the real AudioService; the test hands
 * it the intents the screen starts it with, as the system would, and the shadowed player knows the
 * tone (250 ms) by its place in the app's file, as the device would find it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio236381Test {
    /**
     * Prefix of the intent actions and extra keys the screen and its services use. The tests build
     * exact keys by appending to it, so those lookups break if the package or key naming changes.
     */
    private static final String P = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain";

    private Application app;
    /**
     * Key under which the shadowed media player and metadata retriever hold their fake data. It
     * has to match the key the app produces when it opens the same asset, or playback finds no
     * media info.
     */
    private DataSource tone;
    /**
     * Controller of the one AudioService for the test. deliver() feeds start intents into it
     * instead of letting a new service be built.
     */
    private ServiceController<AudioService> player;
    /**
     * The same object the binder hands the screen, so assertions read exactly the state the screen
     * controls.
     */
    private AudioService service;
    /**
     * Replaced on every launch, rotation or rebuild, so the helpers always look up views in the
     * current screen.
     */
    private ActivityController<Audio236381> screen;
    private Audio236381 activity;
    /** The services other than the player that the screen started. */
    private final List<Intent> started = new ArrayList<>();
    /** Runs the track-info lookups when the test lets it. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws IOException {
        this.app = RuntimeEnvironment.getApplication();
        // Keys a data source by the offset passed with its descriptor rather than by the
        // descriptor itself, so two descriptors opened on the same asset map to one key. For
        // example, an asset at offset 1234 becomes "app@1234" both here and when the app opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        // Opened only to learn the asset's descriptor, offset and length. It is closed at once
        // because only the derived key is kept.
        final AssetFileDescriptor asset = this.app.getAssets().openFd("tone.wav");
        this.tone = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        // Gives the tone a 250 ms duration and no preparation delay. The seek bar maximum of 250
        // and the timings in the repeat test come from this figure.
        ShadowMediaPlayer.addMediaInfo(this.tone, new ShadowMediaPlayer.MediaInfo(250, 0));
        // create() runs onCreate once. Later startCommand calls reuse this instance.
        this.player = Robolectric.buildService(AudioService.class).create();
        // Binding with an empty intent is enough to get the binder, whose serviceRef leads to the
        // running service.
        final ServiceBinder<?> binder = (ServiceBinder<?>) this.player.get().onBind(new Intent());
        this.service = (AudioService) binder.serviceRef.get();
        // Makes the screen's bindService for AudioService's component return this binder, so it
        // connects to the service the test holds.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), binder);
        // Storage starts out mounted. The last test switches it to removed to check the copy
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks go to the paused executor and do nothing until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(this.background);
        // As on a device, the app may not change the system settings until the user allows it.
        this.allowWriteSettings(false);
    }

    @After
    public void tearDown() {
        // DataSource keeps its transform in static state, so it is reset here to keep it from
        // leaking into other test classes.
        DataSource.reset();
    }

    @Test
    public void listsTheAlbumsTracksUnderItsTitle() {
        this.launch();
        assertEquals(this.app.getString(R.string.Audio236381_activity_title), this.activity.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) this.view(R.id.recycler)).getAdapter().getItemCount());
        // row(1) needs the second item to be bound, which the idling in launch() provides. The
        // description is read from the second row only.
        assertEquals(Arrays.asList("Tone", "Tone again", "The same tone, listed twice"), Arrays.asList(text(this.row(0), R.id.row_title),
                text(this.row(1), R.id.row_title), text(this.row(1), R.id.row_description)));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        this.launch();
        this.row(1).performClick();
        // The click only asks for the service to start. Nothing plays until deliver() passes that
        // intent on.
        this.deliver();
        assertTrue(this.service.isPlaying());
        assertEquals("Tone again", this.service.getCurrentItem().title);
        assertEquals("Tone again", this.text(R.id.track_title));
        // The total time shows 0:00 because 250 ms is under one second, while the seek bar keeps
        // the full 250 in milliseconds.
        assertEquals("0:00", this.text(R.id.time_total));
        assertEquals(250, ((SeekBar) this.view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        // The activated state marks the row of the track now playing.
        assertTrue(this.row(1).isActivated());
    }

    @Test
    public void theControlsPauseSeekPlayStepAndStop() {
        this.launch();
        this.row(0).performClick();
        this.deliver();
        // Each control click is followed by deliver(), because the controls act through service
        // starts.
        this.view(R.id.pause).performClick();
        this.deliver();
        assertTrue(this.service.isPaused());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        // Paused, the time blinks.
        assertEquals(View.INVISIBLE, this.view(R.id.time_current).getVisibility());
        // Half a second of clock brings the blinking time back into view, so the blink period fits
        // within 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, this.view(R.id.time_current).getVisibility());
        // The user drags the seek bar.
        final SeekBar bar = (SeekBar) this.view(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. 200 is a
        // position in milliseconds inside the 250 ms tone.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
        this.deliver();
        assertEquals(200, this.service.getPosition());
        assertEquals(200, bar.getProgress());

        this.view(R.id.play).performClick();
        this.deliver();
        assertTrue(this.service.isPlaying());
        // From track 0, next moves to track 1, and prev then returns to track 0.
        this.view(R.id.next).performClick();
        this.deliver();
        assertEquals("Tone again", this.service.getCurrentItem().title);
        assertEquals("Tone again", this.text(R.id.track_title));
        this.view(R.id.prev).performClick();
        this.deliver();
        assertEquals("Tone", this.service.getCurrentItem().title);
        // Stop lives only in the toolbar menu. performIdentifierAction runs the same handler as
        // tapping that item.
        this.menu().performIdentifierAction(R.id.stop, 0);
        this.deliver();
        assertTrue(this.service.isStopped());
        assertEquals("", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterARestart() {
        this.launch();
        // One click on the repeat indicator switches it to repeating the current song, which the
        // toast confirms.
        this.view(R.id.indicator_repeat).performClick();
        assertEquals(this.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        this.menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        // The repeat reaches the player: the tone, once finished, plays again.
        this.row(1).performClick();
        this.deliver();
        // 300 ms is longer than the 250 ms tone, so it has ended once. Still playing the same
        // track shows that the repeat mode reached the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(this.service.isPlaying());
        assertEquals("Tone again", this.service.getCurrentItem().title);

        // Destroys the screen completely. The new screen must bring both modes back from what it
        // kept, while the service still holds the shuffle mode.
        this.screen.pause().stop().destroy();
        this.launch();
        // getCreatedFromResId tells which drawable resource the indicator was given.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) this.view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(this.menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(this.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
    }

    @Test
    public void aPlaylistErrorOfNoKnownStatusIsIgnored() {
        this.launch();
        // A status string the screen does not recognise. The screen has to neither crash nor
        // finish.
        this.app.sendBroadcast(new Intent(P + ".Audio236381.PlaylistManager.broadcast.ERROR")
                .putExtra(P + ".PlaylistManager.extra.STATUS", "NO_SUCH_STATUS"));
        this.deliver();
        assertFalse(this.activity.isFinishing());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        this.launch();
        // Nothing has been played since launch, so there is no track to go to.
        this.menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(this.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlbumWithoutWebSourcesNeedsNoRefresh() {
        this.launch();
        assertNull(this.menu().findItem(R.id.refresh));
        // Pausing and stopping is when a loaded playlist would be saved. An empty started list
        // shows that no other service was asked to do it.
        this.screen.pause().stop();
        this.deliver();
        // Its playlist comes from its arrays: the PlaylistManager neither loads nor saves it.
        assertTrue(this.started.isEmpty());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() {
        // The metadata is added before launch, under the same key the app's retriever will use for
        // the tone.
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        this.launch();
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        // The dialog only appears once the background lookup has run and its result has reached
        // the main looper.
        this.awaitTrackInfo();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(Arrays.asList("Tone", "Artist", "Album", "2009", "A short tone shipped with the app"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        // The stream field is hidden for a track played from a file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoFallsBackToTheTrackItselfOrTellsItHasNone() {
        // Tags that can not be read: the track's own title and description only.
        ShadowMediaMetadataRetriever.addException(this.tone, new IllegalArgumentException("unreadable"));
        this.launch();
        this.contextMenu(1, R.string.audio_context_menu_track_info);
        this.awaitTrackInfo();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone again", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The same tone, listed twice", text(info, R.id.description_text));

        // A lookup screen brought back without its track can get no info.
        this.contextMenu(0, R.string.audio_context_menu_track_info);
        final Bundle state = new Bundle();
        this.screen.saveInstanceState(state);
        state.remove("GettingTrackInfo");
        this.screen.pause().stop().destroy();
        // setup(state) creates the screen with the saved bundle and takes it through start, state
        // restore and resume.
        this.screen = Robolectric.buildActivity(Audio236381.class).setup(state);
        this.activity = this.screen.get();
        this.restoreLookupDialog();
        this.deliver();
        assertEquals(this.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() {
        this.launch();
        this.contextMenu(0, R.string.audio_context_menu_ringtone);
        // The positive button of the explanation dialog leads to the system screen for changing
        // settings.
        this.button(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = this.writeSettingsScreen();
        // The settings screen is opened for this package alone, through a package URI.
        assertEquals("package:" + P, settings.getDataString());
        this.allowWriteSettings(true);
        // Allows the change first and then returns from the settings screen, so the screen finds
        // the right granted and goes on to ask for storage.
        shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test calls the result callback itself with a grant, as the system would after the
        // user answers.
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        this.deliver();
        this.assertSetAs("Tone", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void setAsNotificationOrAlarmSoundWithThePermissionsHeld() {
        // Both rights are held before launch, so picking the entry needs no dialog and no request
        // and goes straight to the service start.
        this.allowWriteSettings(true);
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.launch();
        this.contextMenu(1, R.string.audio_context_menu_notification_sound);
        this.deliver();
        this.assertSetAs("Tone again", RingtoneManager.TYPE_NOTIFICATION);
        this.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        this.deliver();
        this.assertSetAs("Tone again", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void sharesATrackAndTheOneNowPlaying() {
        this.launch();
        this.contextMenu(1, R.string.audio_context_menu_share);
        // Sharing from the context menu names the long-pressed track, not the one playing.
        assertEquals("Listening to Tone again", this.nextShared());
        this.row(0).performClick();
        this.deliver();
        // The toolbar share names the track now playing, here row 0 after the tap.
        this.menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone", this.nextShared());
    }

    @Test
    public void keepsItsStateAcrossARotation() {
        this.launch();
        this.row(1).performClick();
        this.deliver();
        // A track-info lookup still running when the screen turns is started again.
        this.contextMenu(1, R.string.audio_context_menu_track_info);
        // Saves the state, destroys the screen and builds a new one from that state.
        this.screen.recreate();
        this.activity = this.screen.get();
        // The lookup dialog is restored by hand, and deliver() then lets the new screen reconnect
        // to the service.
        this.restoreLookupDialog();
        this.deliver();
        assertEquals("Tone again", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.view(R.id.pause).getVisibility());
        assertTrue(this.row(1).isActivated());
        // Runs the lookup that the new screen started again, then checks the title it found.
        this.awaitTrackInfo();
        assertEquals("Tone again", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void whileAnotherAlbumPlaysTheStepButtonsMoveOnlyThisList() {
        // A one-track playlist built from four parallel arrays with one entry each, on the same
        // asset as the album's tone.
        final Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] {"tone.wav"},
                new String[] {"Other tone"}, new String[] {""}, new String[] {"asset"}).build();
        this.service.setPlaylist(other);
        // Starts that playlist before the screen exists, so another album is already playing when
        // the screen opens.
        this.player.withIntent(new Intent(this.service.getPlayAction()).putExtra(P + ".extra.TRACK_INDEX", 0)).startCommand(0, 1);
        this.launch();
        // Next only moves this list's highlight, here from nothing to row 0. The service keeps
        // playing the other album's track.
        this.view(R.id.next).performClick();
        this.deliver();
        assertTrue(this.row(0).isActivated());
        assertEquals("Other tone", this.service.getCurrentItem().title);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void aSoundIsNotSetWithoutStorageOrTelephonyOrWhenAPermissionIsRefused() {
        // A tablet: no ringtone item.
        shadowOf((TelephonyManager) this.app.getSystemService(Application.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.launch();
        this.row(0).performLongClick();
        assertNull(this.menuEntry(R.string.audio_context_menu_ringtone));
        // Closes the context menu that was only inspected, before the next long press.
        ShadowDialog.getLatestDialog().dismiss();

        // The user declines to let the app change the settings.
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Declining the explanation dialog must not open the settings screen.
        this.button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(this.writeSettingsScreen());

        // The user refuses the storage permission.
        this.allowWriteSettings(true);
        this.contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Settings are allowed but storage is not, so picking the entry leads straight to a
        // permission request.
        final ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // After a denial, no request to set the sound reaches any service.
        this.deliver();
        assertTrue(this.started.isEmpty());

        // No storage to copy the sound to.
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted but removed, the toast names the kind of sound that could not be
        // set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.contextMenu(0, R.string.audio_context_menu_notification_sound);
        this.deliver();
        assertTrue(this.started.isEmpty());
        assertEquals(this.app.getString(R.string.unable_to_set_no_external_storage, this.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    /** Opens the album from the launcher's row. */
    private void launch() {
        // setupActivity takes the launcher through create, start and resume.
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The launcher row is the position of this screen's class name in the array that the
        // launcher lists.
        final int row = Arrays.asList(main.getResources().getStringArray(R.array.album_activities))
                .indexOf(Audio236381.class.getName());
        ((ListView) main.findViewById(R.id.album_list)).performItemClick(null, row, row);
        // Building from the intent the launcher started passes on any extras the launcher put in
        // it.
        this.screen = Robolectric.buildActivity(Audio236381.class, shadowOf(main).getNextStartedActivity()).setup();
        this.activity = this.screen.get();
        // The screen may ask for the service while it starts, so its requests are delivered here.
        this.deliver();
    }

    /** Hands the player the intents the screen started it with, keeps the others, and lets the looper run. */
    private void deliver() {
        // Idles first, so that work posted by the last action has issued its start requests.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null;
                intent = shadowOf(this.app).getNextStartedService()) {
            // Requests are sorted by component class. Every one that reaches the player uses flags
            // 0 and start id 1.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                this.player.withIntent(intent).startCommand(0, 1);
            } else {
                this.started.add(intent);
            }
        }
        // 10 ms of clock lets short delayed posts and the service's replies run. That is far short
        // of the tone's 250 ms, so delivering never lets a track end by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private View row(final int position) {
        // Works only for rows already laid out. For any other position the view holder is null and
        // the call fails.
        return ((RecyclerView) this.view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private View view(final int id) {
        return this.activity.findViewById(id);
    }

    private String text(final int id) {
        // Reads from the decor view, so it finds views anywhere in the screen's window.
        return text(this.activity.getWindow().getDecorView(), id);
    }

    private static String text(final Dialog dialog, final int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        // The options menu hangs on the toolbar, so items are found and run through it.
        return ((Toolbar) this.view(R.id.toolbar)).getMenu();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextMenu(final int position, final int entry) {
        this.row(position).performLongClick();
        // Unboxed straight away, so an entry missing from the menu fails here with a
        // NullPointerException.
        final int index = this.menuEntry(entry);
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view, so one is built from the adapter for that position.
        entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
        // Idles so that the work of the chosen entry runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The place of the entry in the context menu shown, or null. */
    private Integer menuEntry(final int entry) {
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Compares the entry's label with the text of each item, so the match depends on the
            // menu's wording.
            if (this.app.getString(entry).equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return null;
    }

    private void button(final int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Brings back the track-info lookup dialog that was showing, as Activity.restoreManagedDialogs
     * does on a device (Robolectric keeps managed dialogs apart and does not save them).
     */
    @SuppressWarnings("deprecation")
    private void restoreLookupDialog() {
        // The id has to match the one the screen gives its lookup dialog.
        this.activity.showDialog(3);
    }

    /** Waits for the running track-info lookup and lets it hand on its result. */
    private void awaitTrackInfo() {
        // Runs the queued lookups on the test thread. The idle that follows delivers their results
        // on the main looper.
        this.background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen asked SetRingtoneService to set the track, from its playlist's folder, as the sound type. */
    private void assertSetAs(final String title, final int type) {
        // Takes the latest start request off the list, so it is not checked twice. The list must
        // not be empty.
        final Intent set = this.started.remove(this.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(title, ((AudioItem) set.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM")).title);
        // An empty folder agrees with this album's playlist coming from its arrays.
        assertEquals("", set.getStringExtra(P + ".SetRingtoneService.AUDIO_FOLDER"));
        // The default of -1 makes a missing extra fail the check.
        assertEquals(type, set.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /** The system screen where the user lets the app change the settings, if the app opened it. */
    private Intent writeSettingsScreen() {
        // Drains every activity started for a result and returns the first settings one. Any
        // others are used up along the way.
        for (ShadowActivity.IntentForResult started = shadowOf(this.activity).getNextStartedActivityForResult(); started != null;
                started = shadowOf(this.activity).getNextStartedActivityForResult()) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    private void allowWriteSettings(final boolean allowed) {
        // MODE_ERRORED stands for the user's refusal. The screen's check whether it may write
        // settings reads this operation's mode.
        shadowOf((AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String nextShared() {
        // The share intent must be the very next activity started and must carry ACTION_SEND
        // itself, not come wrapped in a chooser.
        final Intent send = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
