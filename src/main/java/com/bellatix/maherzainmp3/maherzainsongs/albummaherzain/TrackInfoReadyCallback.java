/*
 * Fills the parent's track info from a fetched TrackInfo, keeping the item's own title and
 * description. It then refreshes the views, sets showingTrackInfo and replaces dialog 3 with
 * dialog 2.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * TrackInfoCallback implementation for successfully loading track info.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    private final Audio236378 outer;
    private final AudioItem item;

    TrackInfoReadyCallback(Audio236378 parent, AudioItem track) {
        outer = parent;
        item = track;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives blank artist, album and year, the same result as
        // ClearTrackInfoRunnable.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here the fetch is cancelled after the fields are set, whereas ClearTrackInfoRunnable
        // cancels it before clearing them.
        outer.cancelTrackInfoFetch();
        outer.showDialog(2);
    }
}
