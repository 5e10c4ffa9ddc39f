/*
 * Routes the outcome of a remote track-info request back to the owning Audio236374 screen. A
 * successful load is forwarded together with the item it was requested for, and some error
 * statuses store their feedback text on the screen.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import com.bellatix.maherzainmp3.maherzainsongs.albummaherzain.RemoteTrackInfoTask.PlaylistListener;

final class Audio236374_RemoteTrackInfoListener implements PlaylistListener {

    final Audio236374 audio;
    final AudioItem item;

    Audio236374_RemoteTrackInfoListener(Audio236374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult values) {
        audio.onTrackInfoLoadComplete(item, values);
    }

    @Override
    public final void onError(String logicFeedback, int status) {
        switch (status) {
            // Only statuses -3 and -1 record the feedback text; any other status is ignored and
            // leaves lastBad7Html unchanged.
            case -3:
            case -1: {
                audio.lastBad7Html = logicFeedback;
                break;
            }
            default:
                break;
        }
    }
}
