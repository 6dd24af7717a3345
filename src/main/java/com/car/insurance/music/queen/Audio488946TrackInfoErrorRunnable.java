/*
 * Handles a failed track info request: removes the progress dialog and shows a long error toast.
 * The track info fields and pending state are left untouched.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488946TrackInfoErrorRunnable implements Runnable {
    final Audio488946    outer;


    Audio488946TrackInfoErrorRunnable(Audio488946 audio488946) {
        outer = audio488946;
    }


    @Override
public final void run() {
        outer.removeDialog(Audio488946.DIALOG_PROGRESS);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
