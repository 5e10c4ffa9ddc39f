/*
 * Opens the track-info dialog with only the item's own title and description, after taking down
 * the progress dialog. It blanks the artist, album, year and shoutcast fields, so the dialog shows
 * no leftovers from an earlier track.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236374_TrackInfoFallback implements Runnable {

    final Audio236374 audio;
    final AudioItem item;

    Audio236374_TrackInfoFallback(Audio236374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog, 2 the track info dialog
        audio.removeDialog(3);
        audio.onTrackInfoAttempted();
        audio.onTrackInfoAcquired();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The dialog is built only after every field above is set, and before showingTrackInfo
        // turns true and dialog 2 is shown.
        audio.createTrackInfoDialog();
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
