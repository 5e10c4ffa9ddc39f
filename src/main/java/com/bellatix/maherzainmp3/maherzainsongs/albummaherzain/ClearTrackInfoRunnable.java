/*
 * Shows the item's own title and description in the parent's track info. Artist, album, year and
 * shoutcast are left blank. It removes dialog 3 and cancels any pending track info fetch before
 * filling the fields, then refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Runnable implementation for showing track info with only the item's own title and description.
 */
final class ClearTrackInfoRunnable implements Runnable {
    private final Audio236378 outer;
    private final AudioItem item;

    ClearTrackInfoRunnable(Audio236378 parent, AudioItem track) {
        outer = parent;
        item = track;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.cancelTrackInfoFetch();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
