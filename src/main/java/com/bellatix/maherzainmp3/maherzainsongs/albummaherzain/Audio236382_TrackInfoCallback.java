/*
 * Copies track info for one item into the owner's fields, then swaps dialogs. Dialog 3 is removed
 * first, and dialog 2 is shown only after every field is set.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236382_TrackInfoCallback implements TrackInfoCallback
{
	final Audio236382 owner;
	final AudioItem item;

	Audio236382_TrackInfoCallback(Audio236382 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year rather than failing. Title and description
		// always come from the item.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
