/*
 * Runnable that opens dialog 2 on Audio236383 for one item when no metadata is at hand: the title
 * and description come from the item and every other text field is blank.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236383_TrackInfoFallback
    implements Runnable
{
    final Audio236383 audio;
    final AudioItem item;

    Audio236383_TrackInfoFallback(Audio236383 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Same steps as the track-info listener but with no metadata, calling prepareTrackInfoView
        // before the fields are filled.
        audio.prepareTrackInfoView();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        // The item's description fills trackLocation here too.
        audio.trackLocation = item.description;
        audio.updateTrackInfoViews();
        // The flag is set before showDialog(2), so this path ends in the same flag state as the
        // metadata callback.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
