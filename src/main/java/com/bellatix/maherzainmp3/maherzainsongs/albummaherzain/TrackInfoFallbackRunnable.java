/*
 * When run, removes dialog 3 and rebuilds the track-info dialog from the audio item alone. Title
 * and description come from the item, while artist, album, year and Shoutcast are blanked. It then
 * refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class TrackInfoFallbackRunnable implements Runnable
{
		// Ivars :
		final Audio236376 activity;
		final AudioItem item;
		
		
		// Ctor :
		TrackInfoFallbackRunnable(final Audio236376 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		
		// Interface method :
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Audio236376.clearTrackInfoDialog(activity);
			Audio236376.prepareTrackInfoDialog(activity);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio236376.refreshTrackInfoViews(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
}
