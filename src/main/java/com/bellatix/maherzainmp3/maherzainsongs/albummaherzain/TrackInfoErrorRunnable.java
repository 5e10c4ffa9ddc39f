/*
 * When run, removes the activity's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
		// Ivars :
		final Audio236376 activity;
		
		
		// Ctor :
		TrackInfoErrorRunnable(final Audio236376 activity)
		{
			this.activity = activity;
		}

		// Interface method :
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
