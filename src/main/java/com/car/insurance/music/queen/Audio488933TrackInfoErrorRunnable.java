/*
 * Runnable that ends a failed lookup on Audio488933 with a long failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488933TrackInfoErrorRunnable implements Runnable {
    final Audio488933 owner;

    Audio488933TrackInfoErrorRunnable(Audio488933 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        owner.removeDialog(3);
        // Showing a toast needs a thread with a Looper.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
