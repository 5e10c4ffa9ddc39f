/*
 * Forwards a successful load, together with its item, to the parent's showTrackInfo. On error
 * codes -3 and -1 it stores the returned HTML in the parent's lastBadHtml.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * PlaylistListener implementation for track loading.
 */
final class TrackLoadListener implements RemoteTrackInfoTask.PlaylistListener {
    private final Audio236378 outer;
    private final AudioItem item;

    TrackLoadListener(Audio236378 parent, AudioItem track) {
        outer = parent;
        item = track;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public void onError(String badHtml, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = badHtml;
                break;
        }  // switch
    }
}
