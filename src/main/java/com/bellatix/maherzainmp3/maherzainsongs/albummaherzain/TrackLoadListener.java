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
        // Only codes -3 and -1 (a server that answers without statistics) mark the stream;
        // other error codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Kept on the parent by the stream's uri, which isNewHtml compares, so the stream
                // is not queried again.
                outer.lastBadHtml = item.uri;
                break;
        }  // switch
    }
}
