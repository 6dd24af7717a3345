/*
 * Dismisses the getting-track-info dialog on the outer object and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio488935 outer;

    UnableToGetTrackInfoRunnable(Audio488935 audio488935) {
        outer = audio488935;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio488935.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
