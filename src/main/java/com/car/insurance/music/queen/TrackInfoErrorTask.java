/*
 * Runnable that closes the player's "getting info" dialog and shows a long toast saying the track
 * info could not be fetched, using the player as the toast's context.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio488956 outer;

    TrackInfoErrorTask(Audio488956 audioPlayer) {
        outer = audioPlayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio488956.DIALOG_GETTING_TRACK_INFO);
        Toast
                .makeText(
                        outer,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }
}
