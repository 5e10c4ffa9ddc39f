/*
 * Opens dialog 2 on an Audio236375 screen for an item without using any lookup result. After
 * removing dialog 3 and calling clearTrackInfo, it fills the fields from the item's own title and
 * description only, leaves artist, album, genre and year empty, then refreshes the views and sets
 * showingTrackInfo.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236375_TrackInfoFallback implements Runnable {

    Audio236375_TrackInfoFallback(Audio236375 audio236375, AudioItem audioitem)
    {
        audio = audio236375;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the callback path, this calls prepareTrackInfoView before the fields are filled in.
        audio.prepareTrackInfoView();
        audio.trackName = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.year = "";
        audio.trackExtra = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio236375 audio;
    final AudioItem item;
}
