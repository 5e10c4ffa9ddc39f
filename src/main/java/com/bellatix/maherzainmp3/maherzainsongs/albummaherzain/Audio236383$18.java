package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236383$18
    implements Runnable
{
    final Audio236383 audio;
    final AudioItem item;

    Audio236383$18(Audio236383 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    /**
     * Shows the track-info dialog with only the item's title and location, every tag field blank.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio236383.access$5100(audio);
        // Same steps as the track-info listener but with no metadata, calling access$5300 before
        // the fields are filled.
        Audio236383.access$5300(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackLocation = item.location;
        Audio236383.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
