/*
 * Runnable that ends a failed lookup on Audio488929 by removing dialog 3 and showing a long
 * failure toast.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488929TrackInfoErrorRunnable implements Runnable
{

	final Audio488929 owner;

	Audio488929TrackInfoErrorRunnable(Audio488929 audio488929)
	{
		owner = audio488929;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
