package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/** The tags of an audio file, each "" when the file lacks it. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * Stored as given; readTags passes "" for a missing tag, never null.
     */
    public TrackInfo(final String title, final String artist, final String album, final String year,
            final String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
