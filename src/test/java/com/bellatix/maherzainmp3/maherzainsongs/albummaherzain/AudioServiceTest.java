/*
 * Robolectric tests for AudioService and SoundboardService. Each test builds a service with a
 * ServiceController and takes the instance from the binder's serviceRef. It gives the service a
 * playlist, then sends action intents through startCommand and checks player state, the shadow
 * MediaPlayer's state, sent broadcasts and the foreground notification. Media are registered with
 * ShadowMediaPlayer, so no real stream is opened. Preparation, seeks and playback time only
 * advance when the main looper is moved on with idleFor. The order is always bind, then
 * setPlaylist, then start intents, and broadcasts are read back from the application shadow newest
 * first.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** The player services, driven through their own binder and action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix from which every action, extra and broadcast name in these tests is built, so
     * the strings match what the services send and read.
     */
    private static final String P = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain";
    // The shadowed MediaPlayer opens no connection: the media are declared below, as the device
    // would find them.
    private static final String ONE = "http://localhost/one.mp3";
    private static final String TWO = "http://localhost/two.mp3";

    private Application app;

    @Before
    public void declareMedia() {
        this.app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay: each track lasts 60000 ms and takes
        // 100 ms to prepare, which is the 100 ms that idle() advances.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    @Test
    public void playsPausesSkipsAndStopsAPlaylist() {
        // create() runs onCreate only; no command has been delivered yet.
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = this.bind(controller);
        service.setPlaylist(this.playlist(Playlist.RepeatMode.OFF));
        // The start index and auto-play flag are set before the first start command, so they are
        // in place when the play intent is handled.
        service.startIndex = 0;
        service.setAutoPlay(false);

        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass())
                .putExtra(P + ".extra.TRACK_INDEX", 0).putExtra(P + ".extra.PLAYER_TYPE", 0));
        // Preparation is asynchronous: right after the command the state is Preparing, and it
        // becomes Playing only once the 100 ms preparation delay has passed.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        idle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        // lastBroadcast returns the newest STATE_CHANGED intent, so this reflects the state after
        // the last transition.
        final Intent playing = this.lastBroadcast(".broadcast.STATE_CHANGED");
        assertEquals("Playing", playing.getStringExtra(P + ".extra.STATE"));
        assertEquals("One", ((AudioItem) playing.getParcelableExtra(P + ".extra.CURRENT_ITEM")).title);
        // "android.text" is the notification's text extra, which the service fills with the title
        // and the state in parentheses.
        assertEquals("One (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        assertEquals(60000, service.getDuration());

        this.start(controller, new Intent(service.getPauseAction(), null, this.app, service.getClass()));
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        assertEquals("Paused", this.lastBroadcast(".broadcast.STATE_CHANGED").getStringExtra(P + ".extra.STATE"));

        // A next sent while paused still ends in Playing on track Two once the new track has
        // prepared.
        this.start(controller, new Intent(service.getNextAction(), null, this.app, service.getClass()));
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", this.lastBroadcast(".broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
        assertEquals(DataSource.toDataSource(TWO), shadowOf(service.player).getDataSource());

        // Stopping releases the player, resets the position to -1 and makes the service stop
        // itself, which the shadow records.
        this.start(controller, new Intent(service.getStopAction(), null, this.app, service.getClass()));
        assertTrue(service.isStopped());
        assertNull(service.player);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPausedTrackResumesWhereItWasAndPrevGoesBack() {
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = this.bind(controller);
        service.setPlaylist(this.playlist(Playlist.RepeatMode.OFF));
        // Index 1 selects track Two, so the later prev has a track before it to go back to.
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 1));
        idle();
        // Five seconds of looper time move the playback position of the started shadow player to
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        this.start(controller, new Intent(service.getPauseAction(), null, this.app, service.getClass()));
        final AudioService.Player player = service.player;
        // A play for the same index while paused resumes the existing Player object rather than
        // building a new one, so the reference check and the 5000 ms position both hold.
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 1));
        assertTrue(service.isPlaying());
        assertTrue(player == service.player);
        assertEquals(5000, service.getPosition());

        // The seek completes only after the looper is idled, and only then is the POSITION_CHANGED
        // broadcast with the target position sent.
        service.seekTo(2000);
        idle();
        assertEquals(2000, this.lastBroadcast(".broadcast.POSITION_CHANGED").getIntExtra(P + ".extra.SEEK_POSITION", -1));

        // From index 1, prev moves the playlist back to index 0 even though the position is 2000
        // ms into the track.
        this.start(controller, new Intent(service.getPrevAction(), null, this.app, service.getClass()));
        idle();
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFinishedTrackGoesOnAsTheRepeatModeSays() {
        // Registering the same data sources again replaces the 60 s entries from declareMedia with
        // 1000 ms tracks, so a track can end within a short idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(1000, 100));
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = this.bind(controller);
        final Playlist playlist = this.playlist(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 0));
        idle();
        // 1100 ms passes the 1000 ms end of track One; the completion moves playback on to Two,
        // whose 100 ms preparation also falls inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Repeat off: the list ends after its last track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        // With ONE_TRACK set, the end of track One after the next 1100 ms starts One again instead
        // of advancing to Two.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 0));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsAnAssetTrackFromTheApp() throws IOException {
        // An asset is played from the app's own file: the media (a 250 ms tone) is known by its
        // place in it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "app@" + offset);
        final AssetFileDescriptor tone = this.app.getAssets().openFd("tone.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()),
                new ShadowMediaPlayer.MediaInfo(250, 0));
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = this.bind(controller);
        // A single "asset" track whose location is the asset name, unlike the remote_file tracks
        // of the shared playlist.
        service.setPlaylist(new Playlist.PlaylistBuilder("tones", "Tones").addTracks(new String[] {"tone.wav"},
                new String[] {"Tone"}, new String[] {""}, new String[] {"asset"}).build());
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying());
        assertEquals(250, service.getDuration());
        assertFalse(service.isStreaming());
        // Restores DataSource's default descriptor handling so later tests key media normally.
        DataSource.reset();
    }

    @Test
    public void aTrackThatCanNotBeOpenedIsReportedAndStops() {
        // addException makes opening track One throw, so the failure happens during the start
        // command itself and no idle is needed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("unreachable"));
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = this.bind(controller);
        service.setPlaylist(this.playlist(Playlist.RepeatMode.OFF));
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 0));
        // The ERROR broadcast carries the app's formatted error string with the track title filled
        // in.
        assertEquals(service.getString(R.string.audio_error_playing, "One"),
                this.lastBroadcast(".broadcast.ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void losingTheAudioFocusPausesAndTheNextPlayAsksAgain() {
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = this.bind(controller);
        service.setPlaylist(this.playlist(Playlist.RepeatMode.OFF));
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 0));
        idle();
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // The shadow AudioManager keeps the last focus request, so the test can call its listener
        // directly as if the system had taken the focus away.
        final AudioManager audio = (AudioManager) this.app.getSystemService(Application.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        // A fresh play asks for focus again, which moves the focus state back to Focused.
        this.start(controller, new Intent(service.getPlayAction(), null, this.app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", 0));
        assertEquals(AudioService.FocusState.Focused, service.focusState);
    }

    @Test
    public void soundboardHandlesEachOfItsActions() {
        final ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        // The soundboard is reached the same way as in bind, but with an empty intent.
        final SoundboardService service = (SoundboardService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        service.setPlaylist(this.playlist(Playlist.RepeatMode.OFF));
        // Soundboard actions have their own prefix, and these intents name no component because
        // the controller delivers them straight to the service.
        final String action = P + ".soundboard.action.";

        this.start(controller, new Intent(action + "PLAY").putExtra(P + ".extra.TRACK_INDEX", 0));
        idle();
        assertTrue(service.isPlaying());
        // The soundboard requests focus with a transient, duckable hint rather than a plain gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf((AudioManager) this.app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
        // A replay while playing restarts the sound from zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        this.start(controller, new Intent(action + "PLAY").putExtra(P + ".extra.TRACK_INDEX", 0));
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After another 3 s of playback, REWIND puts the position back to 0.
        this.start(controller, new Intent(action + "REWIND"));
        assertEquals(0, service.getPosition());
        this.start(controller, new Intent(action + "PAUSE"));
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING on a paused player changes nothing; PLAY_IF_PAUSED then resumes it, and
        // the next PAUSE_IF_PLAYING pauses again.
        this.start(controller, new Intent(action + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        this.start(controller, new Intent(action + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        this.start(controller, new Intent(action + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());

        this.start(controller, new Intent(action + "SKIP"));
        idle();
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // The URL action carries the address as the intent's data, and the service plays it as its
        // current item.
        this.start(controller, new Intent(action + "URL", Uri.parse(ONE)));
        idle();
        assertEquals(ONE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // After the URL action, the STATE_CHANGED broadcast reports player type 1, whereas the
        // tests start the audio service with type 0.
        assertEquals(1, this.lastBroadcast(".broadcast.STATE_CHANGED").getIntExtra(P + ".extra.PLAYER_TYPE", -1));
        this.start(controller, new Intent(action + "STOP"));
        assertTrue(service.isStopped());
    }

    private AudioService bind(final ServiceController<AudioService> controller) {
        // The START intent with player type 0 is handed to onBind, which returns a ServiceBinder
        // whose serviceRef yields the service instance.
        final Intent intent = new Intent(P + ".audio.action.START", null, this.app, AudioService.class);
        intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
        return (AudioService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
    }

    private void start(final ServiceController<?> controller, final Intent intent) {
        // withIntent sets the intent for the next startCommand; every call passes flags 0 and
        // start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Playlist playlist(final Playlist.RepeatMode repeatMode) {
        // Two remote_file tracks, One and Two, in that order; their third field is empty for both.
        final Playlist playlist = new Playlist.PlaylistBuilder("album", "Album").addTracks(new String[] {ONE, TWO},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"remote_file", "remote_file"}).build();
        // The repeat mode is assigned on the built playlist, because the builder call here takes
        // none.
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    private Intent lastBroadcast(final String action) {
        final List<Intent> sent = shadowOf(this.app).getBroadcastIntents();
        // The scan runs from the end of the sent list so that the newest matching broadcast wins
        // when an action was sent several times.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // A missing broadcast fails the test with the action name rather than returning null.
        throw new AssertionError("no " + action);
    }

    /** Lets the player prepare (the media take 100 ms) and finish a seek. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
