/*
 * On an Audio236379 screen, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, without opening dialog 2.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236379_TrackInfoError implements Runnable {
   final Audio236379 activity;


   Audio236379_TrackInfoError(Audio236379 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
