package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Fallback that shows the info dialog with only the item's title and extra, all other fields
 * empty.
 */
final class Audio236375$18 implements Runnable {

    Audio236375$18(Audio236375 audio236375, AudioItem audioitem)
    {
        this$0 = audio236375;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Unlike the callback path, this calls prepareTrackInfoView before the fields are filled in.
        this$0.prepareTrackInfoView();
        this$0.trackName = item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.year = "";
        this$0.trackExtra = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio236375 this$0;
    final AudioItem item;
}
