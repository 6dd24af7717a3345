/*
 * A Runnable that, when run, removes dialog 3 from its Audio488943 owner and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488943ErrorTask implements Runnable {

    final Audio488943 owner;

    Audio488943ErrorTask(final Audio488943 p) {
        this.owner = p;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
