/*
 * Runnable that ends a failed track info lookup on Audio488908 by dropping the progress dialog and
 * showing a long failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio488908TrackInfoErrorRunnable implements Runnable {
    final Audio488908 audio;

    Audio488908TrackInfoErrorRunnable(final Audio488908 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio488908.DIALOG_DATA_GET_PROGRESS);
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
