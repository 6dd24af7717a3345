/*
 * Handles a failed track info request: the getting-track-info dialog is closed and a long toast
 * appears. pendingTask, pendingTrackItem and the text fields are left as they were.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488951TrackInfoErrorRunnable implements Runnable {
    final Audio488951 audio;

    Audio488951TrackInfoErrorRunnable(Audio488951 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio488951.DIALOG_GETTING_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
