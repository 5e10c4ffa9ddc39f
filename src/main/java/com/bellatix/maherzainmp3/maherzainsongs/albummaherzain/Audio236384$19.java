package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio236384$19 implements Runnable {

		final Audio236384 this$0;

		Audio236384$19(Audio236384 audio236384) {
			this.this$0 = audio236384;
		} // end constructor

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		} // end method run()
	} // end runnable 236384_19
