/*
 * Drives the Audio236372 album screen through an inherited harness. Each test opens the screen,
 * then taps rows and controls or asks for track info, and checks the toolbar, list rows, controls
 * bar, player state, dialogs and toasts. The constructor gives the harness the screen class, the
 * second track's address and its length, and trackInfoTask hands over the screen's running lookup.
 * Several tests change a track's type, address or title after open and before the lookup, so the
 * same list reaches the stream, error and no-title branches.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Album screen Audio236372 run from the launcher with its own tracks (the app's tone and a web file) and the real player. */
@RunWith(RobolectricTestRunner.class)
public class Audio236372Test extends WrittenAlbumScreens<Audio236372> {
    /** The second track as the device finds it: the one-minute web file. */
    private static final String SONG = "http://media.example.com/audio236372/track2.mp3";

    public Audio236372Test() {
        // The 60000 ms length is what the tests later read back as the seek bar's maximum and as
        // the total time "1:00".
        super(Audio236372.class, SONG, 60000);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask() {
        // Gives the harness the lookup task that this screen's activity holds.
        return this.activity.trackInfoTask;
    }

    @Test
    public void theLauncherOpensTheAlbumWithItsTracks() {
        this.open();
        assertEquals("Album 236372", ((Toolbar) this.view(R.id.toolbar)).getTitle().toString());
        // The list has two rows: the app's tone first, then the web file.
        assertEquals(2, this.list().getAdapter().getItemCount());
        assertEquals("Tone", this.text(this.list().getChildAt(0), R.id.row_title));
        assertEquals("Second track", this.text(this.list().getChildAt(1), R.id.row_title));
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleTimesAndSeekBar() {
        this.open();
        this.play(1);
        assertTrue(this.audio.get().isPlaying());
        assertEquals("Second track", this.text(R.id.track_title));
        assertEquals("1:00", this.text(R.id.time_total));
        // The maximum equals the 60000 ms length passed to the constructor, so the bar runs in
        // milliseconds.
        assertEquals(60000, ((SeekBar) this.view(R.id.seekbar)).getMax());
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        // 5500 ms of playback reads as "0:05", so the current time shows whole seconds that are
        // not rounded up.
        this.idle(5500);
        assertEquals("0:05", this.text(R.id.time_current));
    }

    @Test
    public void theControlsBarReadsLightAndHasNoShuffleOrRepeat() {
        this.open();
        // ORing with Color.BLACK (0xFF000000) forces the alpha to full, so only the RGB part is
        // compared; a half-transparent 0x80FFFFFF still passes as 0xFFFFFFFF.
        assertEquals(Color.WHITE, ((TextView) this.view(R.id.track_title)).getCurrentTextColor() | Color.BLACK);
        assertEquals(Color.WHITE, ((TextView) this.view(R.id.time_total)).getCurrentTextColor() | Color.BLACK);
        assertEquals(View.GONE, this.view(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, this.view(R.id.indicator_repeat).getVisibility());
    }

    @Test
    public void pausePlayPrevNextAndTheSeekBarSteerThePlayer() {
        this.open();
        this.play(1);
        this.click(R.id.pause);
        assertTrue(this.audio.get().isPaused());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        this.click(R.id.play);
        assertTrue(this.audio.get().isPlaying());
        final SeekBar bar = (SeekBar) this.view(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag to 30 s would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        this.idle(0);
        // Integer division lets the position drift within the same second after the seek, for
        // example 30450 ms still gives 30.
        assertEquals(30, this.audio.get().getPosition() / 1000);
        this.click(R.id.prev);
        assertEquals("Tone", this.text(R.id.track_title));
        this.click(R.id.next);
        assertEquals("Second track", this.text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The tags are registered against the tone before the screen opens, so the retriever finds
        // them when the lookup reads the tone.
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        this.open();
        final Dialog info = this.trackInfo(0);
        assertEquals("Tone", this.text(info, R.id.title_text));
        assertEquals("Maher Zain", this.text(info, R.id.artist_text));
        assertEquals("2009", this.text(info, R.id.year_text));
        // No album tag was registered, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone shipped with the app", this.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatistics() throws Exception {
        this.open();
        // The type is switched after open and before the lookup, so the same web file takes the
        // live stream branch.
        this.item(1).type = AudioItem.TrackType.LIVE_STREAM;
        final Dialog info = this.trackInfo(1);
        // The stream's current song is appended after a blank line.
        assertEquals("Second track\n\nLive Song", this.text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 9\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                this.text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatisticsShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        this.stats = null;
        this.open();
        this.item(1).type = AudioItem.TrackType.LIVE_STREAM;
        assertEquals("Second track", this.text(this.trackInfo(1), R.id.title_text));
        // The first box is closed so that the second lookup's box is the latest dialog and its
        // showing state is its own.
        ShadowDialog.getLatestDialog().dismiss();
        final Dialog info = this.trackInfo(1);
        // The request count stays at one across both lookups, so the missing statistics are
        // remembered for the address.
        assertEquals(1, this.statsRequests.get());
        assertTrue(info.isShowing());
        assertEquals("Second track", this.text(info, R.id.title_text));
        assertEquals("Streamed from the web, can be saved", this.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackWhoseFileCanNotBeOpenedGivesTheErrorToast() throws Exception {
        this.open();
        // An address the app cannot open drives the lookup into its failure path.
        this.item(0).uri = "missing.wav";
        this.trackInfo(0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // No dialog that holds the info layout is left showing, so the failure produces only the
        // toast.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.title_text) != null));
    }

    @Test
    public void aTrackWithNoTitleSaysSo() throws Exception {
        this.open();
        // An empty title takes the no-title text in place of a blank heading.
        this.item(0).title = "";
        assertEquals("This track has no title", this.text(this.trackInfo(0), R.id.title_text));
    }

    @Test
    public void aRotationKeepsTheTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        this.open();
        this.trackInfo(0);
        // The recreated activity replaces the field, so later helpers work on the new instance.
        this.activity = this.controller.recreate().get();
        // Robolectric keeps no managed dialogs to restore: the box is reopened as the system would.
        this.activity.showDialog(2);
        assertEquals("Maher Zain", this.text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }
}
