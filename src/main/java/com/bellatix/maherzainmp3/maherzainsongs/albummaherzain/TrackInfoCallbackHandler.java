/*
 * Fills the owner's track-info fields from the item and the received info, then shows dialog 2 in
 * place of dialog 3. A null trackInfo leaves artist, album and year empty, so the dialog still
 * opens. dismissTrackInfoState runs after the fields are set.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Audio236377 owner;
	final AudioItem item;

	TrackInfoCallbackHandler(Audio236377 owner, AudioItem item) { this.owner = owner; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoState();
		owner.showDialog(2);
	}
}
