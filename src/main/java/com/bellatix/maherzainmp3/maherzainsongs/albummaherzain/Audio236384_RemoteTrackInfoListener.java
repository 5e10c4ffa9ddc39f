package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Callback for one AudioItem fetch that passes the loaded result back to the owning Audio236384.
 */
final class Audio236384_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener {

		final Audio236384 audio;
		private final AudioItem item;

		Audio236384_RemoteTrackInfoListener(Audio236384 audio, AudioItem audioitem) {
			this.audio = audio;
			this.item = audioitem;
		} // end constructor

		
		// from RemoteTrackInfoTask.PlaylistListener
		@Override
		public final void onLoaded(LoadResult loadResult) {
			// Calls showStreamTrackInfo, not the showTrackInfo that the other activities'
			// listeners call.
			audio.showStreamTrackInfo(item, loadResult);
		} // end method onLoaded(LoadResult)

		// from RemoteTrackInfoTask.PlaylistListener
		@Override
		public final void onError(String html, int errorType) {
			switch (errorType) {
			// Only error types -3 and -1 record the HTML they came with; all other types are
			// ignored and leave lastBadHtml unchanged.
			case -3:
			case -1:
				// remember the bad html
				audio.lastBadHtml = html;
				// Each matching error replaces the HTML kept from any earlier one.
				break;
			default:
				break;
			}
		} // end method onError(String, int)


	} // end class Audio236384_RemoteTrackInfoListener
