/*
 * Passes a remote lookup's result for one item to the Audio236381 screen's showTrackInfo. On error
 * code -3 or -1 it stores the received text in lastErrorHtml, and it leaves the screen untouched
 * for any other code.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236381_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener{

	Audio236381_RemoteTrackInfoListener(Audio236381 audio236381, AudioItem audioitem)
	{
		super();
		audio = audio236381;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		audio.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -3:
		case -1:
			audio.lastErrorHtml = s;
			break;
		default:
			break;
		}
	}

	final Audio236381 audio;
	final AudioItem item;
}
