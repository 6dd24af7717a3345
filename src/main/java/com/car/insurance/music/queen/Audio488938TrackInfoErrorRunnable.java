/*
 * Runnable that ends a failed lookup on Audio488938 by removing dialog 3 and showing a long
 * failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488938TrackInfoErrorRunnable
    implements Runnable
{
    final Audio488938 owner;

    Audio488938TrackInfoErrorRunnable(Audio488938 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure. Track fields and the status bar are left
        // unchanged.
        owner.removeDialog(3);
        // Showing a toast needs a thread with a Looper.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show();
    }
}
