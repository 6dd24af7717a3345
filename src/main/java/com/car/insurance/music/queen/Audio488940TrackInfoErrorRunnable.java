/*
 * Handles a failed track info request: closes the preparing-info dialog and shows a long toast
 * with the unable-to-get-track-info message instead of the info dialog.
 */
package com.car.insurance.music.queen;

import android.widget.Toast;

final class Audio488940TrackInfoErrorRunnable implements Runnable
	{
	final	Audio488940					owner;
	
	Audio488940TrackInfoErrorRunnable(
			final Audio488940 owner) {
			this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.removeDialog(Audio488940.DIALOG_PREPARING_INFO);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast
		.makeText(
				this.owner,
				R.string.unable_to_get_track_info,
				1)
				.show();
	}
}
