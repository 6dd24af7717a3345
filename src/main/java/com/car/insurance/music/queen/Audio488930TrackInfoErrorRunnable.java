/*
 * Runnable that ends a failed lookup on Audio488930 with a long failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

/** Closes the info dialog and tells the user the track info could not be fetched. **/
final class Audio488930TrackInfoErrorRunnable
    implements Runnable
{
    final Audio488930 owner;

    Audio488930TrackInfoErrorRunnable(Audio488930 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this Runnable must run on the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
