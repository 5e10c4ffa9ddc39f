/*
 * Drives the Audio236374 album screen through the helpers of WrittenAlbumScreens. It opens the
 * screen from the launcher, taps rows, presses the player buttons and asks for track info through
 * the context menu. It then checks the toolbar, the list rows, the player service's state, the
 * dialogs and the toasts. The constructor hands the base the screen class, the second track's
 * address and a duration. trackInfoTask lets the base reach the screen's running info lookup.
 * Tests that change an item's uri or title do so after open() and before asking for info, so the
 * lookup reads the changed item.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Album screen Audio236374 run from the launcher with its own tracks (the app's tone and its radio station) and the real player. */
@RunWith(RobolectricTestRunner.class)
public class Audio236374Test extends WrittenAlbumScreens<Audio236374> {
    /** The second track as the device finds it: the station's stream. */
    private static final String RADIO = "http://radio.example.com:8000/live236374";

    public Audio236374Test() {
        // The tests below expect 3600000 back as the seek bar's maximum and as the total time
        // 1:00:00. 3600000 ms is sixty minutes, so the time takes the hours:minutes:seconds form.
        super(Audio236374.class, RADIO, 3600000);
    }

    @Override
    TrackInfoTask<?, ?> trackInfoTask() {
        return this.activity.trackInfoTask;
    }

    @Test
    public void theLauncherOpensTheAlbumWithItsTracks() {
        this.open();
        assertEquals("Album 236374", ((Toolbar) this.view(R.id.toolbar)).getTitle().toString());
        // Two rows: the tone asset first, then the radio stream.
        assertEquals(2, this.list().getAdapter().getItemCount());
        assertEquals("Tone", this.text(this.list().getChildAt(0), R.id.row_title));
        assertEquals("Live radio", this.text(this.list().getChildAt(1), R.id.row_title));
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleTimesAndSeekBar() {
        this.open();
        this.play(1);
        assertTrue(this.audio.get().isPlaying());
        assertEquals("Live radio", this.text(R.id.track_title));
        assertEquals("1:00:00", this.text(R.id.time_total));
        assertEquals(3600000, ((SeekBar) this.view(R.id.seekbar)).getMax());
        // While a track plays the play button is hidden; the pause test shows it again.
        assertEquals(View.GONE, this.view(R.id.play).getVisibility());
        this.idle(5500);
        // After 5500 ms of looper time the display reads 0:05, not 0:06: only whole elapsed
        // seconds are shown.
        assertEquals("0:05", this.text(R.id.time_current));
    }

    @Test
    public void pausePlayPrevAndNextSteerThePlayer() {
        this.open();
        this.play(1);
        this.click(R.id.pause);
        assertTrue(this.audio.get().isPaused());
        assertEquals(View.VISIBLE, this.view(R.id.play).getVisibility());
        this.click(R.id.play);
        assertTrue(this.audio.get().isPlaying());
        // From the second row, prev steps back to the tone and next returns to the stream.
        this.click(R.id.prev);
        assertEquals("Tone", this.text(R.id.track_title));
        this.click(R.id.next);
        assertEquals("Live radio", this.text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Tags are registered on the tone's data source before the screen opens. No album tag is
        // given, so the album field is expected to be gone.
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        this.open();
        final Dialog info = this.trackInfo(0);
        assertEquals("Tone", this.text(info, R.id.title_text));
        assertEquals("Maher Zain", this.text(info, R.id.artist_text));
        assertEquals("2009", this.text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The description comes from the track item, not from the tags.
        assertEquals("A short tone shipped with the app", this.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatistics() throws Exception {
        this.open();
        final Dialog info = this.trackInfo(1);
        // For a live stream the title field joins the track title and the song name the statistics
        // report, with a blank line between them.
        assertEquals("Live radio\n\nLive Song", this.text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 of 9\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                this.text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatisticsShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        // With no statistics to serve, the first info request for the stream gets nothing usable.
        this.stats = null;
        this.open();
        assertEquals("Live radio", this.text(this.trackInfo(1), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        final Dialog info = this.trackInfo(1);
        // Across both info requests only one statistics request reached the server. After the
        // first failure the stream is not asked again, yet the box still opens.
        assertEquals(1, this.statsRequests.get());
        assertTrue(info.isShowing());
        assertEquals("Live radio", this.text(info, R.id.title_text));
        assertEquals("The album's radio station", this.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackWhoseFileCanNotBeOpenedGivesTheErrorToast() throws Exception {
        this.open();
        // The loaded item is changed in place, so the lookup tries a file that does not exist.
        this.item(0).uri = "missing.wav";
        this.trackInfo(0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Context-menu dialogs may still be recorded, so the check looks only for a showing dialog
        // that holds the info layout's title field.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.title_text) != null));
    }

    @Test
    public void aTrackWithNoTitleSaysSo() throws Exception {
        this.open();
        this.item(0).title = "";
        // An empty title is replaced by a fixed message in the info box.
        assertEquals("This track has no title", this.text(this.trackInfo(0), R.id.title_text));
    }

    @Test
    public void aRotationKeepsTheTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(this.tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maher Zain");
        this.open();
        this.trackInfo(0);
        // recreate gives a new activity instance. The test's field must follow it, or later view
        // lookups would read the destroyed one.
        this.activity = this.controller.recreate().get();
        // Robolectric keeps no managed dialogs to restore: the box is reopened as the system would.
        this.activity.showDialog(2);
        assertEquals("Maher Zain", this.text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }
}
