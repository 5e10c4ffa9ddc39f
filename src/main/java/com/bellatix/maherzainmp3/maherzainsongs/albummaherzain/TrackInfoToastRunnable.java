/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio236377 owner;

	TrackInfoToastRunnable(Audio236377 owner) { this.owner = owner; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
