/*
 * Passes one item's load result to Audio236385.showTrackInfo, and on error code -3 or -1 keeps the
 * error HTML in lastErrorHtml.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236385_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener {
	final Audio236385 outer;
	final AudioItem item;
	
	Audio236385_RemoteTrackInfoListener(Audio236385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult playlistLoadResult) {
		outer.showTrackInfo(item, playlistLoadResult);
	}

	@Override
	public final void onError(String errorHtml, int what) {
		// Any other error code is ignored.
		switch(what) {
		case -3:
		case -1:
			outer.lastErrorHtml = errorHtml;
			break;
		default:
			break;
		}
	}

}
