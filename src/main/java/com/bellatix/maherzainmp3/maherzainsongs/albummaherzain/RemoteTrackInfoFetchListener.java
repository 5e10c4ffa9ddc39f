/*
 * Fetch callback: success passes the result to owner.showTrackInfo; error codes -3 and -1 keep the
 * returned html in owner.lastBadHtml, and other codes are ignored.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class RemoteTrackInfoFetchListener implements RemoteTrackInfoTask.PlaylistListener {
	final Audio236377 owner;
	final AudioItem item;

	RemoteTrackInfoFetchListener(Audio236377 owner, AudioItem item) { this.owner = owner; this.item = item; }

	@Override
	public final void onLoaded(final LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int errorImage) {
		switch (errorImage) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
