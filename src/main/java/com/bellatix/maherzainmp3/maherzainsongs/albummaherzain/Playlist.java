package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An album's tracks in list order, the track being played, the order they play in (shuffled or
 * not) and the repeat rule. Two playlists are the same playlist when they have the same id. Passed
 * between components as a Parcelable and saved to a file as JSON.
 */
public class Playlist implements Parcelable {

    /** Whether the tracks play in list order or in a shuffled order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What follows the last track, or a track that has finished. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the expandable sources of a playlist are expanded: by its album's manager, unasked. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the listener asked (next) or the track finished playing. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static Random random;

    public String id;
    public String title;
    /** The assets folder that asset tracks are relative to; empty for the assets root. */
    public String folder = "";
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    // What the album's managers carry over from the playlist they expand to the expanded one.
    public String description, subtitle, owner, author, creator, copyright, category, link;
    public String imageUrl, image, artwork, location, annotation, info, albumName;
    public String options, sortOrder, playbackState;
    public int flags, limit, playbackPosition, selectedTrack, albumNameId, hueRes, hue;
    public long timestamp, createdAt, created;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: item indexes, the identity unless shuffled. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    public Playlist() {
    }

    /** Makes sure the shared random source that shuffles every playlist is there. */
    public static void prepare() {
        if (null == random) {
            random = new Random();
        }
    }

    /**
     * Whether an album's tracks hold a remote source that its manager must expand (a playlist or
     * feed on a web server) rather than tracks to list as they are.
     */
    public static boolean isExpandable(final Context context, final int typesResId,
                                       final int filesResId) {
        final String[] types = context.getResources().getStringArray(typesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]).isExpandable() && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.items.size();
    }

    /** The item at a list index, or null for an index outside the list. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /** The list index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** Makes the item at a list index current; an index outside the list means none. */
    public void setCurrentIndex(final int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        return index != -1 && index == this.currentIndex;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return (null == item) ? null : item.uri;
    }

    /** The list index of the same track, -1 when the list does not hold it. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A finished track is played again when one track
     * repeats. After the last track the list starts again when all tracks repeat or the listener
     * asked; a list that has played through with repeat off has no current track after it.
     */
    public void advance(final AdvanceMode mode) {
        if (this.items.isEmpty()) {
            this.currentIndex = -1;
        } else if (this.currentIndex == -1) {
            this.currentIndex = trackAt(0);
        } else if (mode != AdvanceMode.AUTOMATIC || this.repeatMode != RepeatMode.ONE_TRACK) {
            final int position = positionOf(this.currentIndex) + 1;
            if (position < this.items.size()) {
                this.currentIndex = trackAt(position);
            } else {
                this.currentIndex = (mode == AdvanceMode.MANUAL
                        || this.repeatMode == RepeatMode.ALL_TRACKS) ? trackAt(0) : -1;
            }
        }
    }

    /**
     * Moves to the track before in play order. Before the first track comes the last one when all
     * tracks repeat; otherwise the first track stays.
     */
    public void previous() {
        if (this.items.isEmpty()) {
            this.currentIndex = -1;
        } else if (this.currentIndex == -1) {
            this.currentIndex = trackAt(0);
        } else {
            final int position = positionOf(this.currentIndex) - 1;
            if (position >= 0) {
                this.currentIndex = trackAt(position);
            } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
                this.currentIndex = trackAt(this.items.size() - 1);
            }
        }
    }

    /** Draws a new play order; the current track comes first in it and the rest follow. */
    public void shuffle() {
        prepare();
        for (int i = this.order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = this.order[i];
            this.order[i] = this.order[j];
            this.order[j] = swap;
        }
        if (this.currentIndex != -1) {
            final int position = positionOf(this.currentIndex);
            this.order[position] = this.order[0];
            this.order[0] = this.currentIndex;
        }
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(final Playlist other) {
        return null != other && null != this.id && this.id.equals(other.id);
    }

    /** The same id with the same tracks in the same list order. */
    public boolean isEqualTo(final Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameTrack(((Playlist) other).getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same play order (both lists played the same way). */
    public boolean hasSameOrder(final Playlist other) {
        return null != other && Arrays.equals(this.order, other.order);
    }

    private int trackAt(final int position) {
        return (this.shuffleMode == ShuffleMode.SHUFFLE) ? this.order[position] : position;
    }

    private int positionOf(final int index) {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < this.order.length; i++) {
                if (this.order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private void setItems(final List<AudioItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        this.order = new int[newItems.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /** The names of the text and number fields in the saved JSON, in the order used below. */
    private static final String[] STRING_NAMES = { "id", "title", "folder", "ownerClassName",
            "description", "subtitle", "owner", "author", "creator", "copyright", "category",
            "link", "imageUrl", "image", "artwork", "location", "annotation", "info", "albumName",
            "options", "sortOrder", "playbackState" };
    private static final String[] NUMBER_NAMES = { "flags", "limit", "playbackPosition",
            "selectedTrack", "albumNameId", "hueRes", "hue", "timestamp", "createdAt", "created" };

    /** The playlist as the JSON that its file and its parcel hold. */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final String[] strings = { this.id, this.title, this.folder, this.ownerClassName,
                this.description, this.subtitle, this.owner, this.author, this.creator,
                this.copyright, this.category, this.link, this.imageUrl, this.image, this.artwork,
                this.location, this.annotation, this.info, this.albumName, this.options,
                this.sortOrder, this.playbackState };
        final long[] numbers = { this.flags, this.limit, this.playbackPosition,
                this.selectedTrack, this.albumNameId, this.hueRes, this.hue, this.timestamp,
                this.createdAt, this.created };
        for (int i = 0; i < strings.length; i++) {
            json.put(STRING_NAMES[i], strings[i]);
        }
        for (int i = 0; i < numbers.length; i++) {
            json.put(NUMBER_NAMES[i], numbers[i]);
        }
        json.put("expandMode", this.expandMode.name());
        json.put("shuffleMode", this.shuffleMode.name());
        json.put("repeatMode", this.repeatMode.name());
        json.put("currentIndex", this.currentIndex);
        json.put("order", new JSONArray(this.order));
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : this.items) {
            tracks.put(new JSONObject().put("title", item.title)
                    .put("description", item.description).put("uri", item.uri)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("type", item.type.token));
        }
        json.put("items", tracks);
        return json;
    }

    /** The playlist that {@link #toJson()} wrote. */
    static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        final String[] v = new String[STRING_NAMES.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = json.optString(STRING_NAMES[i], null);
        }
        playlist.id = v[0];
        playlist.title = v[1];
        playlist.folder = v[2];
        playlist.ownerClassName = v[3];
        playlist.description = v[4];
        playlist.subtitle = v[5];
        playlist.owner = v[6];
        playlist.author = v[7];
        playlist.creator = v[8];
        playlist.copyright = v[9];
        playlist.category = v[10];
        playlist.link = v[11];
        playlist.imageUrl = v[12];
        playlist.image = v[13];
        playlist.artwork = v[14];
        playlist.location = v[15];
        playlist.annotation = v[16];
        playlist.info = v[17];
        playlist.albumName = v[18];
        playlist.options = v[19];
        playlist.sortOrder = v[20];
        playlist.playbackState = v[21];
        final long[] n = new long[NUMBER_NAMES.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = json.getLong(NUMBER_NAMES[i]);
        }
        playlist.flags = (int) n[0];
        playlist.limit = (int) n[1];
        playlist.playbackPosition = (int) n[2];
        playlist.selectedTrack = (int) n[3];
        playlist.albumNameId = (int) n[4];
        playlist.hueRes = (int) n[5];
        playlist.hue = (int) n[6];
        playlist.timestamp = n[7];
        playlist.createdAt = n[8];
        playlist.created = n[9];
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        final JSONArray tracks = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            final AudioItem item = new AudioItem(track.optString("title"),
                    track.optString("description"), track.getString("uri"),
                    AudioItem.TrackType.fromToken(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        playlist.setItems(items);
        final JSONArray order = json.getJSONArray("order");
        if (order.length() == items.size()) {
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(final Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Playlist[] newArray(final int size) {
            return new Playlist[size];
        }
    };
}
