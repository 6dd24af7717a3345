/*
 * Handles a failed track info request: closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message. loadTask, pendingItem and the text fields are not touched.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488950TrackInfoErrorRunnable implements Runnable {
    final Audio488950 owner;

    Audio488950TrackInfoErrorRunnable(Audio488950 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast so they are not shown together.
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
