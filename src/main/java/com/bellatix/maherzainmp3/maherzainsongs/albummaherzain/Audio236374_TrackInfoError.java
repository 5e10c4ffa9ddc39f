/*
 * Runs on the handler when a track-info lookup fails: it takes down the progress dialog, then
 * shows a long toast saying the track's info could not be got.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236374_TrackInfoError implements Runnable {

    final Audio236374 audio;

    Audio236374_TrackInfoError(Audio236374 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
