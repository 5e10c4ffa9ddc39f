/*
 * Fills an Audio236381 screen's track-info fields from the tags found for one item and shows
 * dialog 2 after removing dialog 3. It first nulls currentTask and pendingTrackInfoItem, takes
 * artist, album and year from the tags, or empty strings when there are none, and resets
 * trackInfoScrollY to 0.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236381_TrackInfoCallback implements TrackInfoCallback{

	Audio236381_TrackInfoCallback(Audio236381 audio236381, AudioItem audioitem)
	{
		super();
		audio = audio236381;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is always empty here, and the description always comes from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio236381 audio;
	final AudioItem item;
}
