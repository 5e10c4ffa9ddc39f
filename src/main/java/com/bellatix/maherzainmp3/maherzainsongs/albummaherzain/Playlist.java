package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * Created lazily by prepare() and shared by every playlist. shuffle() calls prepare() itself.
     */
    private static Random random;

    public String id;
    public String title;
    /** The assets folder that asset tracks are relative to; empty for the assets root. */
    public String folder = "";
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state as the screen last saw it for this playlist. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // What the album's managers carry over from the playlist they expand to the expanded one.
    public String description, subtitle, owner, author, creator, copyright, category, link;
    public String imageUrl, image, artwork, location, annotation, info, albumName;
    public String options, sortOrder, playbackState;
    public int flags, limit, playbackPosition, selectedTrack, albumNameId, hueRes, hue;
    public long timestamp, createdAt, created;

    /**
     * Invariant: order has the same length as items and holds each list index once. setItems(..)
     * keeps both in step.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: item indexes, the identity unless shuffled. */
    private int[] order = new int[0];
    /**
     * A list index into items, not a position in order.
     */
    private int currentIndex = -1;

    private Playlist() {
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
        // Pairs beyond the shorter of the two arrays are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable type with an empty file does not count.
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
        // The -1 check means "no current track" never matches, not even isCurrentIndex(-1).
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
        // With no items there is never a current track.
        if (this.items.isEmpty()) {
            this.currentIndex = -1;
        } else if (this.currentIndex == -1) {
            // With no current track, play starts at the first position of the play order.
            this.currentIndex = trackAt(0);
        } else if (mode != AdvanceMode.AUTOMATIC || this.repeatMode != RepeatMode.ONE_TRACK) {
            // Steps through play order positions, not list indexes. For example, a shuffled order
            // [2,0,1] with current 0 is at position 1, so the next track is 1.
            final int position = positionOf(this.currentIndex) + 1;
            if (position < this.items.size()) {
                this.currentIndex = trackAt(position);
            } else {
                // Example with three tracks, sequential, current 2, repeat off: a finished track
                // gives -1, while a manual next gives 0.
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
                // With repeat off or one track, the first position keeps its current track.
                this.currentIndex = trackAt(this.items.size() - 1);
            }
        }
    }

    /** Draws a new play order; the current track comes first in it and the rest follow. */
    public void shuffle() {
        prepare();
        // Fisher-Yates: each index swaps with one at or below it, so every order is equally
        // likely.
        for (int i = this.order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = this.order[i];
            this.order[i] = this.order[j];
            this.order[j] = swap;
        }
        // Moves the current track to position 0. Example: order [2,0,1], current 1 at position 2,
        // becomes [1,0,2].
        if (this.currentIndex != -1) {
            final int position = positionOf(this.currentIndex);
            this.order[position] = this.order[0];
            this.order[0] = this.currentIndex;
        }
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(final Playlist other) {
        // A null id never matches, not even the same object.
        return null != other && null != this.id && this.id.equals(other.id);
    }

    /** The same id with the same tracks in the same list order. */
    public boolean isEqualTo(final Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // getItem is non-null on both sides because the sizes were checked equal.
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
        // In sequential mode a position is the list index and order is not consulted.
        return (this.shuffleMode == ShuffleMode.SHUFFLE) ? this.order[position] : position;
    }

    private int positionOf(final int index) {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // Linear search; the playlist's own lists are searched this way throughout.
            for (int i = 0; i < this.order.length; i++) {
                if (this.order[i] == index) {
                    return i;
                }
            }
        }
        // Falls through to the identity in sequential mode, or when the index is not in order.
        return index;
    }

    private void setItems(final List<AudioItem> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        // Resets order to the identity, dropping any shuffle; build() and fromJson reapply theirs
        // afterwards.
        this.order = new int[newItems.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /**
     * Builds a playlist from an album's four parallel arrays (files, titles, descriptions and
     * track types). A track whose type is an expandable source is fetched over HTTP and replaced
     * by the tracks it lists, parsed as its type says; a source that can not be fetched or read
     * fails the build. Expanding runs on the caller's thread; another thread may cancel it.
     */
    public static class PlaylistBuilder {
        private enum BuildState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Applies to connecting and to each read separately, so a slow body can take longer in
         * total.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Everything up to created is copied as is onto the built playlist.
         */
        public String id;
        public String title;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, subtitle, owner, author, creator, copyright, category, link;
        public String imageUrl, image, artwork, location, annotation, info, albumName;
        public String options, sortOrder, playbackState;
        public int flags, limit, playbackPosition, selectedTrack, albumNameId, hueRes, hue;
        public long timestamp, createdAt, created;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() runs on another thread while addTracks loops.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Published during a fetch so cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** A builder for a screen's playlist; the screen sets the id and modes. */
        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the album whose four string arrays these resources are. */
        public PlaylistBuilder withResources(final Context context, final int filesResId,
                                             final int titlesResId, final int descriptionsResId,
                                             final int typesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track for each file, in order, expanding the expandable sources. Stops at a
         * cancel or at the first source that fails; {@link #build()} then returns null. A builder
         * adds tracks once; later calls add nothing.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] types) {
            // One-shot: a builder that has run, failed or been cancelled adds nothing more.
            if (this.state != BuildState.PENDING) {
                return this;
            }
            this.state = BuildState.RUNNING;
            // The state is checked before each file, so a cancel stops between tracks as well as
            // within a fetch.
            for (int i = 0; i < files.length && this.state == BuildState.RUNNING; i++) {
                // A types, titles or descriptions array shorter than files yields "" for the
                // missing entries.
                final AudioItem.TrackType type = AudioItem.TrackType.fromToken(at(types, i));
                if (!type.isExpandable()) {
                    this.items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    continue;
                }
                try {
                    final String body = fetch(files[i]);
                    // Every expandable type other than a feed or PLS is read as M3U.
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        addFeedItems(body, files[i]);
                    } else if (type == AudioItem.TrackType.PLS_PLAYLIST) {
                        addPlsEntries(body, files[i], at(titles, i), at(descriptions, i));
                    } else {
                        addM3uEntries(body, files[i], at(titles, i), at(descriptions, i));
                    }
                } catch (IOException | XmlPullParserException e) {
                    // A cancel disconnects the fetch, which then fails here. Keeping CANCELLED
                    // stops that being logged and counted as a failure.
                    if (this.state != BuildState.CANCELLED) {
                        Log.w("PlaylistBuilder", "Could not expand " + files[i], e);
                        this.state = BuildState.FAILED;
                    }
                } catch (RuntimeException e) {
                    // A connection that cancel() closed under a fetch may fail this way too.
                    if (this.state != BuildState.CANCELLED) {
                        throw e;
                    }
                }
            }
            // Only an uninterrupted run ends DONE; CANCELLED and FAILED stay.
            if (this.state == BuildState.RUNNING) {
                this.state = BuildState.DONE;
            }
            return this;
        }

        /** The playlist built, or null when the build was cancelled or a source failed. */
        public Playlist build() {
            // A builder still PENDING builds an empty playlist rather than null.
            if (this.state == BuildState.CANCELLED || this.state == BuildState.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.ownerClassName = this.ownerClassName;
            playlist.expandMode = this.expandMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.description = this.description;
            playlist.subtitle = this.subtitle;
            playlist.owner = this.owner;
            playlist.author = this.author;
            playlist.creator = this.creator;
            playlist.copyright = this.copyright;
            playlist.category = this.category;
            playlist.link = this.link;
            playlist.imageUrl = this.imageUrl;
            playlist.image = this.image;
            playlist.artwork = this.artwork;
            playlist.location = this.location;
            playlist.annotation = this.annotation;
            playlist.info = this.info;
            playlist.albumName = this.albumName;
            playlist.options = this.options;
            playlist.sortOrder = this.sortOrder;
            playlist.playbackState = this.playbackState;
            playlist.flags = this.flags;
            playlist.limit = this.limit;
            playlist.playbackPosition = this.playbackPosition;
            playlist.selectedTrack = this.selectedTrack;
            playlist.albumNameId = this.albumNameId;
            playlist.hueRes = this.hueRes;
            playlist.hue = this.hue;
            playlist.timestamp = this.timestamp;
            playlist.createdAt = this.createdAt;
            playlist.created = this.created;
            // Copies the builder's items into the playlist's own list.
            playlist.setItems(this.items);
            // Shuffles after setItems so order has the right length. No track is current yet, so
            // nothing is moved to the front.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion in progress (its fetch too) or one not yet started. */
        public void cancel() {
            // The state is set before disconnecting, so the fetch's resulting failure is seen as a
            // cancel.
            this.state = BuildState.CANCELLED;
            final HttpURLConnection active = this.connection;
            if (null != active) {
                active.disconnect();
            }
        }

        public boolean isCancelled() {
            return this.state == BuildState.CANCELLED;
        }

        /** Expanding now. */
        public boolean isRunning() {
            return this.state == BuildState.RUNNING;
        }

        /** Not started yet. */
        public boolean isPending() {
            return this.state == BuildState.PENDING;
        }

        private static String at(final String[] values, final int index) {
            // A null array or a short one gives "".
            return (null != values && index < values.length) ? values[index] : "";
        }

        private String fetch(final String url) throws IOException {
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Set before connecting so a cancel during the connect can reach it too.
            this.connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = http.getInputStream()) {
                    final byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        body.write(buffer, 0, n);
                    }
                }
                // Decoded as UTF-8 whatever charset the server names.
                return body.toString("UTF-8");
            } finally {
                http.disconnect();
                // Cleared so a later cancel() does not disconnect a fetch that has already
                // finished.
                this.connection = null;
            }
        }

        private void add(final String source, final String uri, final String itemTitle,
                         final String itemDescription, final boolean live) throws IOException {
            this.items.add(new AudioItem(itemTitle, itemDescription,
                    new URL(new URL(source), uri).toString(),
                    live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
        }

        /**
         * An M3U list: each line not starting with '#' is an entry; an #EXTINF line before it
         * gives its length and title. An entry without a known length is a live stream.
         */
        private void addM3uEntries(final String body, final String source,
                                   final String sourceTitle, final String sourceDescription)
                throws IOException {
            String entryTitle = null;
            boolean live = true;
            for (String line : body.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // Takes the text after "#EXTINF:" up to the first space or comma.
                    // "#EXTINF:215,Song" has a length and is a file; "#EXTINF:-1,Radio" is live.
                    live = !line.substring(8).split("[ ,]")[0].matches("\\d+");
                    // The title is everything after the first comma. An #EXTINF line without a
                    // comma gives no title.
                    entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // An entry without its own title takes the source track's title.
                    add(source, line, (null == entryTitle || entryTitle.isEmpty())
                            ? sourceTitle : entryTitle, sourceDescription, live);
                    // Reset so the next entry does not inherit this one's title or length.
                    entryTitle = null;
                    live = true;
                }
            }
        }

        /**
         * A PLS list: FileN, TitleN and LengthN keys, entries in the order of N. A length of -1
         * or none is a live stream.
         */
        private void addPlsEntries(final String body, final String source,
                                   final String sourceTitle, final String sourceDescription)
                throws IOException {
            final SortedMap<Integer, String[]> entries = new TreeMap<>();
            for (final String line : body.split("\\r?\\n")) {
                // Keys match in any case, so FILE1 and file1 are the same key.
                final Matcher m = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)")
                        .matcher(line.trim());
                if (m.matches()) {
                    final Integer n = Integer.valueOf(m.group(2));
                    // Lines are grouped by their number N. A repeated key for the same N keeps the
                    // last value.
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[3]);
                    }
                    final String key = m.group(1).toLowerCase(Locale.ROOT);
                    // Slot 0 holds the file, 1 the title and 2 the length.
                    entries.get(n)["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2]
                            = m.group(3).trim();
                }
            }
            // Keys are integers, so File10 comes after File2.
            for (final String[] entry : entries.values()) {
                // A number with a title or length but no FileN adds nothing.
                if (null != entry[0]) {
                    add(source, entry[0], (null == entry[1] || entry[1].isEmpty())
                            ? sourceTitle : entry[1], sourceDescription,
                            null == entry[2] || entry[2].startsWith("-"));
                }
            }
        }

        /** An RSS feed: each item with an audio enclosure is a remote file. */
        private void addFeedItems(final String body, final String source)
                throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                final String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    inItem = true;
                    // Clears the previous item's values so one item never takes another's fields.
                    itemTitle = itemDescription = enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                    itemTitle = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem
                        && "description".equals(name)) {
                    itemDescription = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)
                        && String.valueOf(parser.getAttributeValue(null, "type"))
                        .startsWith("audio/")) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item without an audio enclosure adds nothing. With several enclosures,
                    // the last audio one is used.
                    if (null != enclosure) {
                        // Feed items are always remote files; their title or description may be
                        // null.
                        add(source, enclosure, itemTitle, itemDescription, false);
                    }
                }
            }
        }
    }

    /**
     * Writes a playlist to a file of the app and reads it back. {@link #load} reads the file and
     * its time, {@link #read} turns what was read into a playlist. Another thread may cancel it
     * by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistFileStore {
        public enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set on another thread is seen by the read loop.
         */
        public volatile StoreState state = StoreState.IDLE;
        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private String text;

        /** A store to read a playlist from. */
        public PlaylistFileStore() {
            this(null);
        }

        /** A store to write this playlist. */
        public PlaylistFileStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app file of this name and its time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            // A cancelled store stays cancelled and reads nothing.
            if (this.state == StoreState.CANCELLED) {
                return;
            }
            this.state = StoreState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                // Read after the open, so a missing file throws before any time is taken.
                this.timestamp = context.getFileStreamPath(filename).lastModified();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // A cancel stops the reading part way. read() then returns null, because it checks
                // the state first.
                for (int n = in.read(buffer); n != -1 && this.state != StoreState.CANCELLED;
                     n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                this.text = bytes.toString("UTF-8");
            } catch (IOException e) {
                // finish keeps CANCELLED, so a failure after a cancel still reports the cancel.
                finish(StoreState.FAILED);
                throw e;
            }
            finish(StoreState.DONE);
        }

        /** The playlist that was loaded, or null when the store was cancelled. */
        public Playlist read(final Context context) throws IOException {
            // The text is null when load was never run or its open failed.
            if (this.state == StoreState.CANCELLED || null == this.text) {
                return null;
            }
            try {
                final Playlist loaded = fromJson(new JSONObject(this.text));
                finish(StoreState.DONE);
                return loaded;
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist to the app file of this name, replacing it. */
        public void save(final Context context, final String filename) throws IOException {
            this.state = StoreState.WRITING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The file is opened first, which replaces it, and the JSON is built after that.
                out.write(this.playlist.toJson().toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                finish(StoreState.FAILED);
                // JSONException is wrapped so callers handle a single exception type.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // Taken after the stream is closed, so it is the time of this write.
            this.timestamp = context.getFileStreamPath(filename).lastModified();
            // Unlike load, save runs even after a cancel, and a cancel during it does not make
            // finish end in DONE.
            finish(StoreState.DONE);
        }

        public boolean isCancelled() {
            return this.state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == StoreState.FAILED;
        }

        public boolean isReading() {
            return this.state == StoreState.READING;
        }

        public boolean isWriting() {
            return this.state == StoreState.WRITING;
        }

        /** Ends the step in this state unless it was cancelled meanwhile. */
        private void finish(final StoreState end) {
            if (this.state != StoreState.CANCELLED) {
                this.state = end;
            }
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
        // The ints are widened to long here; fromJson narrows them back with (int).
        final long[] numbers = { this.flags, this.limit, this.playbackPosition,
                this.selectedTrack, this.albumNameId, this.hueRes, this.hue, this.timestamp,
                this.createdAt, this.created };
        for (int i = 0; i < strings.length; i++) {
            // JSONObject.put with a null value stores no key, so null fields are absent and read
            // back as null.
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
            // The null fallback restores absent fields as null rather than "".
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
            // Every number field is required; a missing one throws JSONException.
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
            // A missing title or description reads back as "", unlike artist, album and year,
            // which read back as null.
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
        // A saved order is used only when its length matches the tracks; otherwise the identity
        // from setItems stays.
        if (order.length() == items.size()) {
            for (int i = 0; i < order.length(); i++) {
                // The saved values are taken as they are; nothing checks that they hold each index
                // once.
                playlist.order[i] = order.getInt(i);
            }
        }
        // An out-of-range saved index leaves no current track.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        try {
            // The parcel carries one string, the same JSON that the file holds.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            // writeToParcel can not throw checked exceptions, so the error is rethrown unchecked.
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
                // Mirrors writeToParcel: the single string is read back through fromJson.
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
