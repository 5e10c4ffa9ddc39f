/*
 * Fills Audio236383's track-info fields for one item from a TrackInfo result, then opens dialog 2
 * after closing dialog 3 and clearing the earlier info.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236383_TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio236383 audio;
    final AudioItem item;

    Audio236383_TrackInfoCallback(Audio236383 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null TrackInfo gives empty strings for artist, album and genre, while title and
        // location still come from the item.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackLocation = item.description;
        audio.updateTrackInfoViews();
        // Dialog 2 is shown only once every field, the views and the showingTrackInfo flag are set
        // for this item.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
