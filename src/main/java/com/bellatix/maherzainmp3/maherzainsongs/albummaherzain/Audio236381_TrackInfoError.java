/*
 * On an Audio236381 screen, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, without opening dialog 2.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

final class Audio236381_TrackInfoError implements Runnable{

	Audio236381_TrackInfoError(Audio236381 audio236381)
	{
		super();
		audio = audio236381;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio236381 audio;
}
