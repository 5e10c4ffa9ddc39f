/*
 * Builds a two-track playlist: an asset with a title, and an untitled remote file. The second
 * track is made current, and the list is bound through PlaylistAdapter to a RecyclerView with a
 * fixed size. The test then checks each row's title, that only the current row is activated, and
 * that clicking the first row reports index 0 to the click callback.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheRowsMarksTheCurrentOneAndReportsClicks() {
        final Playlist playlist = new Playlist.PlaylistBuilder("a", "Title").addTracks(
                new String[] { "tone.wav", "http://media.example.com/2.mp3" },
                new String[] { "Tone", "" }, new String[] { "", "" },
                new String[] { "asset", "remote_file" }).build();
        // With index 1 current, only row 1 should be activated.
        playlist.setCurrentIndex(1);
        final List<Integer> clicks = new ArrayList<>();
        final RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // clicks::add collects every index the adapter reports as clicked.
        list.setAdapter(new PlaylistAdapter(list.getContext(), clicks::add, null, playlist,
                R.layout.audio_list_row_audio236373));
        // With no window, the RecyclerView creates its rows only when measured and laid out by
        // hand; 480x800 is expected to fit both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        assertEquals("Tone", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // A track without a title shows its address.
        assertEquals("http://media.example.com/2.mp3",
                ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());
        // Clicking the row view itself must report adapter position 0, so clicks becomes [0].
        list.getChildAt(0).performClick();
        assertEquals(List.of(0), clicks);
    }
}
