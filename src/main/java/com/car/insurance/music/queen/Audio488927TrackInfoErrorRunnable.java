package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488927TrackInfoErrorRunnable implements java.lang.Runnable {
   final Audio488927 this$0;

   Audio488927TrackInfoErrorRunnable(Audio488927 audio488927) {
      this.this$0 = audio488927;
   }

   @Override
   public final void run() {
      // Dialog 3 is dismissed before the failure toast is shown.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
