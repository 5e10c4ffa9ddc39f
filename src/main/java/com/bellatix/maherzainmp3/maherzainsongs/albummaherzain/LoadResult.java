package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/** A live stream server's statistics, as its status page gives them. */
public class LoadResult {
    /**
     * The only instance that means "no statistics". Callers compare with ==, so a new all-zero
     * result built elsewhere does not count as empty.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** 1 while the server is on the air, 0 when not. */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public LoadResult(final int serverStatus, final int currentListeners, final int uniqueListeners,
            final int peakListeners, final int maxListeners, final int bitrate, final String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no statistics"; callers tell it apart with ==. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** The title of the song on the air, "" when the server names none. */
    public String getSongTitle() {
        return this.songTitle;
    }
}
