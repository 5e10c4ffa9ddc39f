/*
 * Opens dialog 2 on an Audio236379 screen from an item's own title and description, with no lookup
 * result. After removing dialog 3, hiding the progress and refreshing the options menu, it empties
 * artist, album, year and shoutcast, updates the views and sets showingTrackInfo before showing
 * the dialog.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236379_TrackInfoFallback implements Runnable {
   final Audio236379 activity;
   final AudioItem item;


   Audio236379_TrackInfoFallback(Audio236379 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio236379.hideProgress(this.activity);
      Audio236379.refreshOptionsMenu(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio236379.updateTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
