/*
 * Runnable that opens dialog 2 on Audio236384 for one item without metadata: the title and
 * description come from the item and the other text fields are empty.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236384_TrackInfoFallback implements Runnable {

		final Audio236384 audio;
		private final AudioItem item;

		Audio236384_TrackInfoFallback(Audio236384 audio, AudioItem audioitem) {
			this.audio = audio;
			this.item = audioitem;
		} // end constructor

		@Override
		public final void run() {
			audio.removeDialog(3);
			// Clears the same task and item references that the metadata callback clears.
			audio.trackInfoTask = null; audio.pendingItem = null;
			String title = item.title;
			audio.trackInfoTitle = title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		} // end method run()

	} // end runnable 236384_18
