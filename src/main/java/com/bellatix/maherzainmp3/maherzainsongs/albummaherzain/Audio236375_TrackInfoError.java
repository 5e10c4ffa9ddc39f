/*
 * On an Audio236375 screen, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, without opening dialog 2.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236375_TrackInfoError implements Runnable {

    Audio236375_TrackInfoError(Audio236375 audio236375)
    {
        audio = audio236375;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio236375 audio;
}
