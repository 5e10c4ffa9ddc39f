/*
 * Turns the tags found for one item of an Audio236375 screen into its track-info fields and opens
 * dialog 2. It removes dialog 3, calls clearTrackInfo, then takes title and description from the
 * item and artist, album and genre from the tags, and refreshes the views before showing the
 * dialog.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236375_TrackInfoCallback implements TrackInfoCallback {

    Audio236375_TrackInfoCallback(Audio236375 audio236375, AudioItem audioitem)
    {
        audio = audio236375;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackName = item.title;
        // A null result still opens the dialog, with artist, album and genre empty.
        if ( trackinfo != null)
        {
            audio.artist = trackinfo.artist;
            audio.album = trackinfo.album;
            audio.genre = trackinfo.genre;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        // Year is always empty on this path, even when tags were found.
        audio.year = "";
        audio.trackExtra = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }

    final Audio236375 audio;
    final AudioItem item;
}
