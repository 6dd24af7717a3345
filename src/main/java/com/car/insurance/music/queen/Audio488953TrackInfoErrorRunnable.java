/*
 * Handles a failed track info request. It only removes the progress dialog and shows the toast, so
 * trackInfoTask, gettingTrackInfo and the track fields keep their values.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast; no info dialog follows.
 */
final class Audio488953TrackInfoErrorRunnable implements Runnable {
    final Audio488953 activity;

    Audio488953TrackInfoErrorRunnable(final Audio488953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio488953.DIALOG_TRACKINFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
}
