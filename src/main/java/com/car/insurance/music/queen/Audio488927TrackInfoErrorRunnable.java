/*
 * Runnable that ends a failed lookup on Audio488927 with a long failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488927TrackInfoErrorRunnable implements java.lang.Runnable {
   final Audio488927 owner;

   Audio488927TrackInfoErrorRunnable(Audio488927 audio488927) {
      this.owner = audio488927;
   }

   @Override
   public final void run() {
      // Dialog 3 is dismissed before the failure toast is shown.
      this.owner.removeDialog(3);
      // Showing a toast needs a thread with a Looper.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
