/*
 * Runnable that removes its owner's dialog 3 and then shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236382_TrackInfoError
	implements Runnable
{
	final Audio236382 owner;

	Audio236382_TrackInfoError(Audio236382 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
