/*
 * Hands a remote track-info request's outcome back to its owning Audio236382 and item. A load goes
 * to showTrackInfo, and some error codes store the HTML on the owner.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236382_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener
{
	final Audio236382 owner;

	final AudioItem item;

	Audio236382_RemoteTrackInfoListener(Audio236382 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Codes -1 and -3 share one branch; any other code leaves the owner unchanged.
		switch (code)
		{
		case -1:
		case -3:
			this.owner.lastBadHtml = html;
		}
	}
}
