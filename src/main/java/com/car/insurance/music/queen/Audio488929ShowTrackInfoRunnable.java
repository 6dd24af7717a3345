/*
 * Runnable that ends a pending lookup on Audio488929 and opens dialog 2 from the item's title and
 * description. It works through the owner's static helpers for clearing, refreshing and text
 * updates.
 */
package com.car.insurance.music.queen;

final class Audio488929ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio488929 owner;

	Audio488929ShowTrackInfoRunnable(Audio488929 audio488929, AudioItem audioitem)
	{
		owner = audio488929;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback with no metadata: only the item's title and description are shown. The display
		// is refreshed before these fields are reset.
		owner.removeDialog(3);
		Audio488929.clearPendingTrackInfo(owner);
		Audio488929.refreshTrackInfoDisplay(owner);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// Called after every field is set, so any text it builds from them uses this item's
		// values.
		Audio488929.updateTrackInfoText(this.owner);
		// Set true here just as in the metadata callback.
		this.owner.isPlayingCurrentPlaylist = true;
		this.owner.showDialog(2);
	}
}
