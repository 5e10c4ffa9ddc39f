/*
 * Replaces dialog 3 with dialog 2 showing just the item's title and description, blanking artist,
 * album, year and shoutcast, and marks track info as showing.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio236377 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio236377 owner, AudioItem item) { this.owner = owner; this.item = item; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.dismissTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
