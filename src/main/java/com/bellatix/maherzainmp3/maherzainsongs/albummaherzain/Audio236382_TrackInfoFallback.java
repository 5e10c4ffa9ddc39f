/*
 * Runnable that swaps its owner's dialog 3 for dialog 2 holding only the item's own title and
 * description: it ends the pending lookup via clearTrackInfo, blanks artist, album, year and
 * shoutcast, and resets the scroll to 0.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236382_TrackInfoFallback
	implements Runnable
{
	final Audio236382 owner;
	final AudioItem item;

	Audio236382_TrackInfoFallback(Audio236382 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
