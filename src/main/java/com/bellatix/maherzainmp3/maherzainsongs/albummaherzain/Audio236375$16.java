package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Forwards a loaded result to the outer activity for this item, and keeps the message only for
 * error codes -3 and -1.
 */
final class Audio236375$16 implements RemoteTrackInfoTask.PlaylistListener {

    Audio236375$16(Audio236375 audio236375, AudioItem audioitem)
    {
        this$0 = audio236375;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        this$0.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
            // Other codes are dropped, so errorMessage keeps its previous value for them.
            case -3:
            case -1:
                this$0.errorMessage = message;
                break;
            default:
                break;
        }
    }

    final Audio236375 this$0;
    final AudioItem item;
}
