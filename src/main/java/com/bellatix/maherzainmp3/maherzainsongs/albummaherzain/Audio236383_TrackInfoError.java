/*
 * Runnable for Audio236383 that closes dialog 3 and shows a long toast from the
 * unable_to_get_track_info string, setting no track-info fields.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236383_TrackInfoError
    implements Runnable
{
    final Audio236383 audio;

    Audio236383_TrackInfoError(Audio236383 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
