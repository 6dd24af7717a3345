/*
 * Receives the stream-info download for one item. A loaded result goes to the owner's
 * onTrackInfoReady with that item, and errors -3 and -1 store their string in lastBadHtml.
 */
package com.car.insurance.music.queen;

/**
 * Listener bound to one item, so results are shown for the item that made the request.
 */
final class Audio488940TrackLoadListener implements StreamInfoTask.DownloadListener
	{
	final	Audio488940					owner;
		final AudioItem					item;
	
	Audio488940TrackLoadListener(
			final Audio488940 owner,
			final AudioItem anAudioItem) {
			this.owner = owner;
			this.item = anAudioItem;
	}

	@Override
	public void onLoaded(final StreamInfo audioResult) {
		// The item captured at construction is passed, not whatever item the owner has pending
		// now.
		this.owner.onTrackInfoReady(this.item, audioResult);
	}

	@Override
	public void onError(final String string, final int code) {
		// Only codes -3 and -1 keep the response body. Other codes leave lastBadHtml as it was.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = string;
		}
	}
}
