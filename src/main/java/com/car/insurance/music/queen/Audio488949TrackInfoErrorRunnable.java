/*
 * Handles a failed track info request. The activity's track info fields and showingTrackInfo stay
 * unchanged, so only the toast reports that the lookup failed.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio488949TrackInfoErrorRunnable implements Runnable {
   final Audio488949 activity;

   Audio488949TrackInfoErrorRunnable(Audio488949 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
