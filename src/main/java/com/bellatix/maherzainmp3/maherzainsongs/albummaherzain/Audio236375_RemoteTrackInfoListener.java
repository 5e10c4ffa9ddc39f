/*
 * Receives the outcome of a remote track-info lookup for one item of an Audio236375 screen. A
 * loaded result goes with that item to showTrackInfo, and for error codes -3 and -1 the message is
 * kept in the screen's errorMessage.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236375_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener {

    Audio236375_RemoteTrackInfoListener(Audio236375 audio236375, AudioItem audioitem)
    {
        audio = audio236375;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        audio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
            case -3:
            case -1:
                audio.errorMessage = message;
                break;
            // Any other code leaves errorMessage as it was.
            default:
                break;
        }
    }

    final Audio236375 audio;
    final AudioItem item;
}
