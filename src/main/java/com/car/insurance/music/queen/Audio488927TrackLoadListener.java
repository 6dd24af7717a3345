/*
 * Listener for one item's stream info download on Audio488927. A loaded result goes with the item
 * to showTrackInfo, and some error levels store msg.
 */
package com.car.insurance.music.queen;

final class Audio488927TrackLoadListener implements StreamInfoTask.DownloadListener {
   final Audio488927 owner;
   final AudioItem item;

   Audio488927TrackLoadListener(Audio488927 audio488927, AudioItem item) {
      this.owner = audio488927;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamInfo info) {
      this.owner.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String msg, int level) {
      // Only levels -3 and -1 record msg as lastFailedUrl; every other level is ignored.
      if (level == -3 || level == -1) {
         // A later matching error overwrites the stored value.
         this.owner.lastFailedUrl = msg;
      }
   }

}
