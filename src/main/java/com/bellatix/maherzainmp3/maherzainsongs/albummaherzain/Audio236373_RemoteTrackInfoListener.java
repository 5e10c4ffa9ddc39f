/*
 * Routes a remote track info query's outcome to an Audio236373 activity: success hands the result
 * and the queried item to showTrackInfo, while an error only stores the returned text in
 * lastBad7Html.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

// Receives remote track info results for Audio236373
final class Audio236373_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener
{
    final Audio236373 audio;
    final AudioItem item;

   Audio236373_RemoteTrackInfoListener(Audio236373 activity, AudioItem audioItem)
   {
       audio = activity;
       item = audioItem;
   }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int state)
    {
        // States -3 and -1 share one branch; any other state is ignored.
        switch (state)
        {
            case -3:
            case -1:
                audio.lastBad7Html = html;
                break;

            default:
                break;
        }
    }
}
