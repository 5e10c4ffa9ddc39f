package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Shows track details, using blank fields when no track info was found.
 */
final class Audio236381$17 implements TrackInfoCallback{

	Audio236381$17(Audio236381 audio236381, AudioItem audioitem)
	{
		super();
		this$0 = audio236381;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		// A null trackinfo clears artist, album and year, so values from an earlier track are not
		// shown.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio236381 this$0;
	final AudioItem item;
}
