package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Shows the track info dialog using the fetched details; a null TrackInfo gives empty artist,
 * album and genre.
 */
final class Audio236375$17 implements TrackInfoCallback {

    Audio236375$17(Audio236375 audio236375, AudioItem audioitem)
    {
        this$0 = audio236375;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown so both are never displayed together.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackName = item.title;
        if ( trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // Year is always blanked because TrackInfo supplies no year here.
        this$0.year = "";
        this$0.trackExtra = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoView();
        this$0.showDialog(2);
    }

    final Audio236375 this$0;
    final AudioItem item;
}
