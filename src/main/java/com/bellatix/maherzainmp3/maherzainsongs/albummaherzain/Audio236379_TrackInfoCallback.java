/*
 * Fills an Audio236379 screen's track-info fields from the tags found for one item and opens
 * dialog 2. It removes dialog 3 and hides the progress, takes title and description from the item
 * and artist, album and year from the tags, then updates the views and the options menu before
 * showing the dialog.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236379_TrackInfoCallback implements TrackInfoCallback {
   final Audio236379 activity;
   final AudioItem item;


   Audio236379_TrackInfoCallback(Audio236379 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio236379.hideProgress(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // When no tags came back, artist, album and year are empty, but the dialog still opens.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast section is always emptied on this path.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio236379.updateTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      Audio236379.refreshOptionsMenu(this.activity);
      this.activity.showDialog(2);
   }
}
