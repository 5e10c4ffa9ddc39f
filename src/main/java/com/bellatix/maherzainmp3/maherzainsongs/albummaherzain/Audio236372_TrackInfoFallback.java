/*
 * Opens the track info dialog (2) of an Audio236372 activity with only the item's own title and
 * description, every other section blank, after removing the progress dialog (3).
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

// Shows the track info dialog of Audio236372 without remote details
final class Audio236372_TrackInfoFallback implements Runnable
{
    final Audio236372 audio;
    final AudioItem item;

    Audio236372_TrackInfoFallback(Audio236372 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the callback path, prepareTrackInfoView runs here before the fields are set.
        audio.prepareTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
