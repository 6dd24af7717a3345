/*
 * Closes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio488928 audio;

    TrackInfoErrorRunnable(Audio488928 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
