/*
 * Unit tests of Playlist built from generated remote-file tracks. They cover whether an album's
 * arrays make it expandable, and how advance and previous move the current index under each repeat
 * mode. They also check that a shuffle visits each track once, how indexes are bounded, the
 * difference between identity and equality, and a Parcel round trip.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules of a playlist: moving through it, shuffling, repeating, its indexes and identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each track's URI also serves as its title and description; size 3 gives .../0.mp3 to
     * .../2.mp3.
     */
    private static Playlist playlist(final String id, final int size) {
        final String[] files = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://media.example.com/" + i + ".mp3";
            types[i] = "remote_file";
        }
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
    }

    @Test
    public void anAlbumWithAWebSourceIsExpandable() {
        final Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio236373_track_types, R.array.Audio236373_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio236372_track_types, R.array.Audio236372_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = playlist("a", 3);
        // From a new list's starting state, an automatic advance lands on index 0.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Under the list's starting repeat mode, a manual advance wraps from the last track to 0,
        // while previous does not wrap.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals("next after the last starts again", 0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("before the first stays there", 0, playlist.getCurrentIndex());

        // ONE_TRACK repeats the track only on an automatic advance; a manual one still moves on to
        // index 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and an automatic advance from 2
        // goes to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals("a list played through has no current track", -1, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledListStartsAtTheCurrentTrackAndPlaysEachOnce() {
        final Playlist playlist = playlist("a", 8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with index 5 current: eight automatic advances must hit eight distinct indexes
        // and then leave no current track.
        playlist.shuffle();
        final Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        assertEquals(8, played.size());
        assertEquals(-1, playlist.getCurrentIndex());
        // A manual advance from no current track goes back to 5, the start of the shuffled order.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void indexesOutsideTheListAreRefused() {
        final Playlist playlist = playlist("a", 2);
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(2));
        // Out-of-range reads give null, and a new list has no current item.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getCurrentItem());
        // Setting index 7 on a two-track list leaves no current track.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        // -1 never counts as the current index, even while no track is current.
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(1, playlist.indexOfUri("http://media.example.com/1.mp3"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void samePlaylistIsTheSameIdAndEqualAlsoNeedsTheSameTracks() {
        final Playlist playlist = playlist("a", 2);
        // isSameAs compares ids only (same id with different sizes gives true, and null gives
        // false), while isEqualTo also needs the same tracks.
        assertTrue(playlist.isSameAs(playlist("a", 3)));
        assertFalse(playlist.isEqualTo(playlist("a", 3)));
        assertTrue(playlist.isEqualTo(playlist("a", 2)));
        assertFalse(playlist.isSameAs(playlist("b", 2)));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void aParcelledPlaylistKeepsItsTracksOrderAndStateAndAnItemItsTrack() {
        final Playlist playlist = playlist("a", 4);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        // The playlist and one item go into a single parcel and are read back in the same order
        // after rewinding to position 0.
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist, 0);
        parcel.writeParcelable(playlist.getItem(1), 0);
        parcel.setDataPosition(0);
        final Playlist copy = parcel.readParcelable(Playlist.class.getClassLoader());
        final AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSameTrack(playlist.getItem(1), item));
        assertTrue(copy.isEqualTo(playlist));
        // The shuffled order survives the round trip, together with current index 2 and the repeat
        // mode.
        assertTrue(copy.hasSameOrder(playlist));
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        parcel.recycle();
    }
}
