/*
 * Handles a failed request: removes dialog 3 and shows a long toast saying track info could not be
 * fetched. No info dialog opens, and the activity's fields are left as they were.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488944TrackInfoErrorRunnable implements Runnable {

    final Audio488944 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio488944TrackInfoErrorRunnable(Audio488944 audio) {
        outer = audio;
    }
}
