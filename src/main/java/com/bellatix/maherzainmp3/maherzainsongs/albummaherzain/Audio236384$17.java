package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Shows the track info dialog for one item after its details have been looked up.
 */
final class Audio236384$17 implements TrackInfoCallback {

		final Audio236384 this$0;
		private final AudioItem val$item;

		Audio236384$17(Audio236384 audio, AudioItem audioitem) {
			this.this$0 = audio;
			this.val$item = audioitem;
		} // end constructor

		// from TrackInfoCallback
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is closed before dialog 2 opens, so both are never shown at once.
			this$0.removeDialog(3);
			this$0.trackInfoTask = null; this$0.pendingItem = null;
			String title = val$item.title;
			this$0.trackInfoTitle = title;
			// With no track info, the fields are set to empty strings and not null, so the dialog
			// has nothing null to show.
			if(trackInfo != null){
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			}else{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo  = true;	
			this$0.showDialog(2);		
		} // end method onTrackInfo(TrackInfo)


	} // end class Audio236384$17
