/*
 * Runnable that shows dialog 2 on Audio236385 for one item without metadata: it closes dialog 3,
 * clears the old info and shows the bottom layout, then takes the title and description from the
 * item and blanks the rest.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236385_TrackInfoFallback implements java.lang.Runnable {
	final Audio236385 outer;
	final AudioItem item;
	
	Audio236385_TrackInfoFallback(Audio236385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.showBottomLayout();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDescriptionParsed();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
