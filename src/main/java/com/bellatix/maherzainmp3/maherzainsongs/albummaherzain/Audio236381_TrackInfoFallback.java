/*
 * Opens dialog 2 on an Audio236381 screen from an item's own title and description alone. It
 * removes dialog 3, nulls currentTask and pendingTrackInfoItem, empties artist, album, year and
 * shoutcast, and resets trackInfoScrollY to 0.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236381_TrackInfoFallback implements Runnable{

	Audio236381_TrackInfoFallback(Audio236381 audio236381, AudioItem audioitem)
	{
		super();
		audio = audio236381;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio236381 audio;
	final AudioItem item;
}
