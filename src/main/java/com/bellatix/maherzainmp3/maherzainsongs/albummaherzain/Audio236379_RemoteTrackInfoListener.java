/*
 * Passes a remote lookup's result for one item, with the screen, to Audio236379.showTrackInfo. On
 * error code -3 or -1 it stores the received text in lastBadHtml, and it ignores every other code.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

final class Audio236379_RemoteTrackInfoListener implements RemoteTrackInfoTask.PlaylistListener {
   final Audio236379 activity;
   final AudioItem item;


   Audio236379_RemoteTrackInfoListener(Audio236379 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audio236379.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      // The -3 and -1 cases fall through into this empty default, which has no effect.
      default:
      }
   }
}
