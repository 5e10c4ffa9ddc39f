package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio236381$19 implements Runnable{

	Audio236381$19(Audio236381 audio236381)
	{
		super();
		this$0 = audio236381;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio236381 this$0;
}
