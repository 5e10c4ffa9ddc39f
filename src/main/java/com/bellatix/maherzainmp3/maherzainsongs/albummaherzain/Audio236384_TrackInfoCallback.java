/*
 * Fills Audio236384's track-info fields for one item from a TrackInfo result and opens dialog 2
 * after closing dialog 3.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236384_TrackInfoCallback implements TrackInfoCallback {

		final Audio236384 audio;
		private final AudioItem item;

		Audio236384_TrackInfoCallback(Audio236384 audio, AudioItem audioitem) {
			this.audio = audio;
			this.item = audioitem;
		} // end constructor

		// from TrackInfoCallback
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
			// Both references are cleared here directly, before any field is filled.
			audio.trackInfoTask = null; audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			// Without a TrackInfo, artist, album and year become empty strings; with one, they are
			// copied as they are.
			if(trackInfo != null){
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			}else{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// The scroll offset goes back to 0 for each item that is shown.
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo  = true;	
			audio.showDialog(2);		
		} // end method onTrackInfo(TrackInfo)


	} // end class Audio236384_TrackInfoCallback
