/*
 * Removes dialog 3 of an Audio236372 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

// Reports a failed track info lookup in Audio236372
final class Audio236372_TrackInfoError implements Runnable
{
    final Audio236372 audio;

    Audio236372_TrackInfoError(Audio236372 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
