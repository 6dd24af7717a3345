/*
 * Listener for one item's load on Audio488929. A loaded AudioResult goes to the static
 * onTrackInfoLoaded with the item, and some errors keep the page in lastBadHtml.
 */
package com.car.insurance.music.queen;

final class Audio488929TrackLoadListener implements AudioLoader.Listener
{
	final AudioItem item;
	final Audio488929 owner;

	Audio488929TrackLoadListener(Audio488929 audio488929, AudioItem audioitem)
	{
		owner = audio488929;
		item = audioitem;
	}

	@Override
	public final void onError(String errorPage, int errorCode)
	{
		// Only codes -3 and -1 keep the returned page. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
        	owner.lastBadHtml = errorPage;
	}

	@Override
	public final void onLoaded(AudioResult audioresult)
	{
		Audio488929.onTrackInfoLoaded(owner, item, audioresult);
	}
}
