/*
 * Runnable for Audio236384 that closes dialog 3 and shows a long toast from the
 * unable_to_get_track_info string; it changes no track-info field.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236384_TrackInfoError implements Runnable {

		final Audio236384 audio;

		Audio236384_TrackInfoError(Audio236384 audio236384) {
			this.audio = audio236384;
		} // end constructor

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		} // end method run()
	} // end runnable 236384_19
