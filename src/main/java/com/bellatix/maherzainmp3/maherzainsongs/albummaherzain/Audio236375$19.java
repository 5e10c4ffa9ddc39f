package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio236375$19 implements Runnable {

    Audio236375$19(Audio236375 audio236375)
    {
        this$0 = audio236375;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio236375 this$0;
}
