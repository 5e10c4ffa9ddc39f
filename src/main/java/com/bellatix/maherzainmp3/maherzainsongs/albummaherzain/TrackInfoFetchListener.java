/*
 * Listens to a remote track-info fetch. A loaded result is passed with the item to
 * Audio236376.showTrackInfo. An error with code -3 or -1 stores the failing URL in the activity's
 * lastHtml field, and any other code is ignored.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class TrackInfoFetchListener implements RemoteTrackInfoTask.PlaylistListener 
{
		// Ivars :
		final Audio236376 activity;
		final AudioItem item;
		
		
		// Ctor :
		TrackInfoFetchListener(final Audio236376 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}


		
		// PlaylistListener implementation (so we can handle fetch errors) :
		@Override
		public final void onLoaded(final LoadResult withResult)
		{
			Audio236376.showTrackInfo(activity, item, withResult);
		}

		@Override
		public final void onError(final String url, final int ioExCode)
		{
			switch (ioExCode)
			{
				case -3 :
					// Fall thru :
				case -1 :
					activity.lastHtml = url;
					break;
				default :
					break;
			}
		}
}
