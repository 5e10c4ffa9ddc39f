package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path or a URL), what kind of track it is, and
 * what is known about it. Passed between the screens and the services as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the album's {@code *_track_types} array names it. An expandable
     * source is not played itself: the album's PlaylistManager fetches it and puts its tracks in
     * its place.
     */
    public enum TrackType {
        /** A file in the app's assets, relative to the playlist folder. */
        ASSET("asset", false),
        /** An audio file on a web server; it can be downloaded into the cache. */
        REMOTE_FILE("remote_file", false),
        /** A live radio stream (Shoutcast/Icecast); it has no end and can not be downloaded. */
        LIVE_STREAM("live_stream", false),
        /** An M3U playlist on a web server; expands into its entries. */
        M3U_PLAYLIST("m3u_playlist", true),
        /** A PLS playlist on a web server; expands into its entries. */
        PLS_PLAYLIST("pls_playlist", true),
        /** A podcast's RSS feed; expands into the audio enclosures of its items. */
        PODCAST_FEED("podcast_feed", true);

        /** The token that names this kind in the resource arrays and the saved playlist. */
        public final String token;
        private final boolean expandable;

        TrackType(final String token, final boolean expandable) {
            this.token = token;
            this.expandable = expandable;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** True for a remote source that expands into several tracks. */
        public boolean isExpandable() {
            return this.expandable;
        }

        /** The kind a token names; an unknown or missing token is a remote file. */
        public static TrackType fromToken(final String token) {
            for (final TrackType type : values()) {
                // The token is trimmed and compared ignoring case, so " M3U_Playlist " names
                // M3U_PLAYLIST. A null token is compared as empty, which no constant's token
                // matches, so it falls through to REMOTE_FILE.
                if (type.token.equalsIgnoreCase(null == token ? "" : token.trim())) {
                    return type;
                }
            }
            // Unknown tokens are played as plain remote files, not rejected.
            return REMOTE_FILE;
        }
    }

    public String title;
    public String description;
    /** An asset path (relative to the playlist folder) or a URL. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(final String title, final String description, final String uri,
                     final TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for no track: it is the same track as no real item. */
    public static AudioItem empty() {
        // Empty strings with the ASSET kind; isSameTrack matches this only against another item
        // whose uri and title are empty and whose kind is ASSET.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /** True for a file on a web server, which the cache can download; not a live stream. */
    public boolean isCacheable() {
        return this.type == TrackType.REMOTE_FILE;
    }

    /** True when the uri means something to someone else (a URL, not an asset path). */
    public boolean showsUri() {
        // An asset never shows its uri, even when one is set.
        return this.type != TrackType.ASSET && null != this.uri && !this.uri.isEmpty();
    }

    /** The same track: same uri, kind and title. */
    public boolean isSameTrack(final AudioItem other) {
        // Description, artist, album and year are not compared, so an item whose tags were filled
        // in later is still the same track.
        return null != other && equal(this.uri, other.uri) && this.type == other.type
                && equal(this.title, other.title);
    }

    /** Null-safe: two nulls are the same track, a null and an item are not. */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        // a == b covers two nulls. A null a with a real b is false, and a real a with a null b is
        // false through isSameTrack(null).
        return (a == b) || (null != a && a.isSameTrack(b));
    }

    private static boolean equal(final String a, final String b) {
        return (null == a) ? (null == b) : a.equals(b);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the two must change
     * together.
     */
    protected AudioItem(final Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.uri = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        // The kind travels as its constant name; valueOf throws IllegalArgumentException for a
        // name no constant has.
        this.type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.uri);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        // The type must not be null here: name() on a null type throws NullPointerException.
        dest.writeString(this.type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
