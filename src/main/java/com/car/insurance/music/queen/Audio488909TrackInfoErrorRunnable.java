/*
 * Runnable that ends a failed lookup on Audio488909: it drops DIALOG_GETTING_TRACK_INFO and shows
 * a long failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio488909TrackInfoErrorRunnable implements Runnable {
    final Audio488909 audio;

    Audio488909TrackInfoErrorRunnable(final Audio488909 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio488909.DIALOG_GETTING_TRACK_INFO);
        // Showing a toast needs a thread with a Looper.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
