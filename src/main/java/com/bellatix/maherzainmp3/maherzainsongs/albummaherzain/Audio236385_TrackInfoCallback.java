/*
 * Fills Audio236385's track-info fields for one item from a TrackInfo result and opens dialog 2,
 * after closing dialog 3 and clearing the earlier info.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236385_TrackInfoCallback implements TrackInfoCallback {
	final Audio236385	outer;
	final AudioItem 	item;
	
	Audio236385_TrackInfoCallback(Audio236385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo gives empty artist, album and year.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDescriptionParsed();
		outer.showingTrackInfo = true;
		// Here showBottomLayout runs after the flag is set, whereas the fallback calls it before
		// any field is filled.
		outer.showBottomLayout();
		outer.showDialog(2);
	}
}
