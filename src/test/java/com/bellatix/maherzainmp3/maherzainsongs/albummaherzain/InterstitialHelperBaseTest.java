/*
 * Tests InterstitialHelperBase through an anonymous subclass whose hooks report a loaded ad and
 * return a chosen timing as the state. Every step is written to a shared event list: the pending
 * action, the ad, and the screen's stop and destroy calls. From that list the test reads where the
 * action ran. A second test registers the helper's static state receiver, plays and then pauses a
 * track through AudioService, and checks that the receiver kept the paused item. The receiver is
 * unregistered after each test so that no registration carries over.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Package prefix for intent extra keys, e.g. P + ".extra.TRACK_INDEX" for the track to play.
     */
    private static final String P = "com.bellatix.maherzainmp3.maherzainsongs.albummaherzain";

    /** What happened, in order: "action" for the pending action, "ad" for the ad shown. */
    private final List<String> events = new ArrayList<>();

    /**
     * Registration is static on the helper, so it would outlive the test without this.
     */
    @After
    public void unregister() {
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePendingActionRunsOnceAtThePointItsStateSelects() {
        // show clears the event list first, so each assertion sees only its own run; with
        // BEFORE_SHOW the action comes ahead of the ad.
        this.show(ActionTiming.BEFORE_SHOW, true, true);
        assertEquals("[action, ad, stop, destroy]", this.events.toString());
        this.show(ActionTiming.AFTER_SHOW, true, true);
        assertEquals("[ad, action, stop, destroy]", this.events.toString());
        this.show(ActionTiming.AFTER_STOP, true, true);
        assertEquals("[ad, stop, action, destroy]", this.events.toString());
        // Without a stop, AFTER_STOP never runs the action, not even when the screen is destroyed.
        this.show(ActionTiming.AFTER_STOP, true, false);
        assertEquals("[ad, destroy]", this.events.toString());
        this.show(ActionTiming.AFTER_STOP_OR_DESTROY, true, true);
        assertEquals("[ad, stop, action, destroy]", this.events.toString());
        // Without a stop, AFTER_STOP_OR_DESTROY falls back to running the action at destroy, after
        // the destroy marker.
        this.show(ActionTiming.AFTER_STOP_OR_DESTROY, true, false);
        assertEquals("[ad, destroy, action]", this.events.toString());
        // An ad that could not be shown lets the action run at once.
        this.show(ActionTiming.AFTER_STOP, false, true);
        assertEquals("[ad, action, stop, destroy]", this.events.toString());
    }

    @Test
    public void theStateReceiverKeepsTheItemOfThePlayerPause() {
        final Application app = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerStateReceiver(app);
        // Set by hand so that the receiver takes the next pause; the test expects the receiver to
        // clear it again.
        InterstitialHelperBase.awaitingPause = true;
        final String uri = "http://localhost/one.mp3";
        // Gives the shadow MediaPlayer a 60000 ms track with no preparation delay for this URI, so
        // playback needs no network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = controller.get();
        service.setPlaylist(new Playlist.PlaylistBuilder("album", "Album").addTracks(new String[] {uri},
                new String[] {"One"}, new String[] {""}, new String[] {"remote_file"}).build());
        // Start ids 1 and 2 deliver play-track-0 and then pause, in that order.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(P + ".extra.TRACK_INDEX", 0)).startCommand(0, 1);
        controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
        // Advances the main looper by 100 ms so that the player's callbacks and the resulting
        // broadcast reach the receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("One", InterstitialHelperBase.pausedItem.title);
        assertFalse(InterstitialHelperBase.awaitingPause);
    }

    /** Shows an ad with the timing, then stops the screen (if stopped) and destroys it. */
    private void show(final int timing, final boolean shown, final boolean stopped) {
        this.events.clear();
        final InterstitialHelperBase helper = new InterstitialHelperBase() {
            @Override
            protected boolean prepareForActivity(final Activity activity) {
                return true;
            }

            @Override
            protected boolean isAdLoaded() {
                return true;
            }

            @Override
            protected int getState() {
                return timing;
            }

            @Override
            protected boolean displayAd(final Activity parentActivity) {
                InterstitialHelperBaseTest.this.events.add("ad");
                return shown;
            }

            @Override
            protected void requestAd() {
            }
        };
        // A null activity is accepted here because none of the overridden hooks reads it.
        helper.showInterstitial(null, new Runnable() {
            @Override
            public void run() {
                InterstitialHelperBaseTest.this.events.add("action");
            }
        });
        if (stopped) {
            this.events.add("stop");
            helper.resetAfterStop();
        }
        this.events.add("destroy");
        helper.resetAfterDestroy();
    }
}
