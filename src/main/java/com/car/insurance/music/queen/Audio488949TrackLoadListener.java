/*
 * Bridges a stream-info download to the activity's static onStreamInfoLoaded, passing the activity
 * and the item fixed at construction. Errors -3 and -1 leave their message in lastErrorHtml.
 */
package com.car.insurance.music.queen;

/**
 * Passes the stream info result for one item back to the activity.
 */
final class Audio488949TrackLoadListener implements StreamInfoTask.DownloadListener {
   final Audio488949 activity;
   final AudioItem item;

   Audio488949TrackLoadListener(Audio488949 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamInfo streamInfo) {
      Audio488949.onStreamInfoLoaded(this.activity, this.item, streamInfo);
   }

   @Override
   public final void onError(String message, int errorCode) {
      // Only codes -1 and -3 keep the message; other codes are dropped.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastErrorHtml = message;
      }

   }
}
