/*
 * Fills an Audio236372 activity's trackInfo fields from a finished local lookup, then swaps the
 * progress dialog (3) for the track info dialog (2).
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

// Fills the track info dialog of Audio236372 from the received track info
final class Audio236372_TrackInfoCallback implements TrackInfoCallback
{
    final Audio236372 audio;
    final AudioItem item;

    Audio236372_TrackInfoCallback(Audio236372 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Local tags carry no stream statistics, so the shoutcast section is always blank.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
