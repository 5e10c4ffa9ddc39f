/*
 * Hands the outcome of one item's remote lookup to Audio236383: a loaded result goes to
 * showTrackInfo together with that item. Of the error codes, only -1 and -3 are recorded, by
 * keeping their message in lastErrorMessage.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236383_RemoteTrackInfoListener
    implements RemoteTrackInfoTask.PlaylistListener
{
    final Audio236383 audio;
    final AudioItem item;

    Audio236383_RemoteTrackInfoListener(Audio236383 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadeditem)
    {
        audio.showTrackInfo(item, loadeditem);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Any other code is dropped, so lastErrorMessage keeps whatever it held before.
        switch(errorCode)
        {
        case -1: 
        case -3: 
            audio.lastErrorMessage = message;
            return;

        default:
            return;
        }
    }
}
