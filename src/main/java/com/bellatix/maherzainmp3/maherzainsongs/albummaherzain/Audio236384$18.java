package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Shows the track info dialog using only the item's title and description, with all other fields
 * left empty.
 */
final class Audio236384$18 implements Runnable {

		final Audio236384 this$0;
		private final AudioItem val$item;

		Audio236384$18(Audio236384 audio, AudioItem audioitem) {
			this.this$0 = audio;
			this.val$item = audioitem;
		} // end constructor

		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.trackInfoTask = null; this$0.pendingItem = null;
			String title = val$item.title;
			this$0.trackInfoTitle = title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		} // end method run()

	} // end runnable 236384_18
