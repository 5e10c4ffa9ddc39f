package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Shows the details dialog with only the item's own title and description.
 */
final class Audio236381$18 implements Runnable{

	Audio236381$18(Audio236381 audio236381, AudioItem audioitem)
	{
		super();
		this$0 = audio236381;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio236381 this$0;
	final AudioItem item;
}
