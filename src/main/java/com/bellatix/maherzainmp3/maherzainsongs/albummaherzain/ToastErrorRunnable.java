package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

/**
 * Runnable implementation for showing a toast message indicating an error retreiving track info.
 */
final class ToastErrorRunnable implements Runnable {
    private final Audio236378 outer;

    ToastErrorRunnable(Audio236378 parent) {
        outer = parent;
    }

    @Override
    public void run() {
        // Dialog 3 is closed before the toast so it does not stay open after a failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
