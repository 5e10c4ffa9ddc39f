/*
 * Fills the Audio236374 screen's track-info fields from a lookup result and the requested item. It
 * then builds and shows the track info dialog, after removing the progress dialog.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236374_TrackInfoCallback implements TrackInfoCallback {

    final Audio236374 audio;
    final AudioItem item;

    Audio236374_TrackInfoCallback(Audio236374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3 is the progress dialog, 2 the track info dialog
        audio.removeDialog(3);
        audio.onTrackInfoAttempted();

        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with empty artist, album and year, so only the
        // item's title and description appear.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared every time, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // This runs only after every field above has been assigned, and before showingTrackInfo is
        // set and dialog 2 is shown.
        audio.createTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.onTrackInfoAcquired();
        audio.showDialog(2);
    }
}
