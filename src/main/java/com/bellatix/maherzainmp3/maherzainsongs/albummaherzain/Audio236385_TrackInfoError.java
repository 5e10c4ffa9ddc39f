/*
 * Runnable that closes dialog 3 on Audio236385 and shows a long toast from the
 * unable_to_get_track_info string.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236385_TrackInfoError implements java.lang.Runnable {
	final Audio236385 outer;

	Audio236385_TrackInfoError(Audio236385 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
