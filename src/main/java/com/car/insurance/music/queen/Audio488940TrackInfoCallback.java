/*
 * Receives a track-info lookup result for one item and shows it in the owner's track info dialog.
 * The preparing dialog is removed and the pending task and item are cleared. Title and description
 * then come from the item, artist, album and year from the result, and shoutcast is always
 * blanked.
 */
package com.car.insurance.music.queen;

final class Audio488940TrackInfoCallback implements InfoCallback
	{
	final	Audio488940					owner;
		final AudioItem					item;
	
	Audio488940TrackInfoCallback(
			final Audio488940 owner,
			final AudioItem anAudioItem) {
			this.owner = owner;
			this.item = anAudioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo metadata) {
		this.owner.removeDialog(Audio488940.DIALOG_PREPARING_INFO);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog; the three fields are set to empty strings so an
		// earlier item's values are overwritten.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoShowing = true;
		this.owner.showDialog(Audio488940.DIALOG_TRACK_INFO);
	}
}
