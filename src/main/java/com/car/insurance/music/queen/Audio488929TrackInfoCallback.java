/*
 * Callback that takes an item's TrackInfo on Audio488929 and clears the pending request. It fills
 * the trackInfo fields and sets isPlayingCurrentPlaylist before showing dialog 2.
 */
package com.car.insurance.music.queen;

final class Audio488929TrackInfoCallback implements MetadataCallback
{
	final AudioItem item;
	final Audio488929 owner;

	Audio488929TrackInfoCallback(Audio488929 audio488929, AudioItem audioitem)
	{
		owner = audio488929;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Drops dialog 3 and the pending request before showing dialog 2 built from the result.
		owner.removeDialog(3);
		Audio488929.clearPendingTrackInfo(owner);
		// The title comes from the item even when metadata is present.
		this.owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			this.owner.trackInfoArtist = trackinfo.artist;
			this.owner.trackInfoAlbum = trackinfo.album;
			this.owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			// Without track info, the fields become empty strings rather than keeping the previous
			// track's values.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared, even when track info arrived.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio488929.updateTrackInfoText(this.owner);
		this.owner.isPlayingCurrentPlaylist = true;
		// Unlike the no-metadata runnable, the display refresh here comes after the fields and
		// text are updated.
		Audio488929.refreshTrackInfoDisplay(this.owner);
		this.owner.showDialog(2);
	}
}
