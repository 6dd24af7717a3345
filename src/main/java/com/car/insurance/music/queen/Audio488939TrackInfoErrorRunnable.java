/*
 * Runnable run when a lookup on Audio488939 fails.
 */
package com.car.insurance.music.queen;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio488939TrackInfoErrorRunnable implements Runnable {

    final Audio488939 audio;

    Audio488939TrackInfoErrorRunnable(Audio488939 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The literal 1 passed as the duration is the value of Toast.LENGTH_LONG, so this is a
        // long toast.
        android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
