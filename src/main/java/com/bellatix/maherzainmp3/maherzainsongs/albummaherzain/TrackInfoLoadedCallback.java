/*
 * Turns a TrackInfo result into the activity's track-info fields and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item. Artist, album and year come from the
 * result, or are blank strings when the result is null, and Shoutcast is always blanked. The views
 * are refreshed before the dialog is prepared and shown.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	// Ivars :
	final Audio236376 activity;
	final AudioItem item;
	
	// Ctor :
	TrackInfoLoadedCallback(final Audio236376 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	

	// Interface methods :
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio236376.clearTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = ("");
			activity.trackInfoAlbum = ("");
			activity.trackInfoYear = ("");
		}
		activity.trackInfoShoutcast = ("");
		activity.trackInfoDescription = item.description;
		Audio236376.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio236376.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
