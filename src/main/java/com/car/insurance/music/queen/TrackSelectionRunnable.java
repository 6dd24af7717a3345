/*
 * Runnable that performs the same dialog swap as PlaylistInfoListener without fetched info. Title
 * and description come from the item, every other track-info field is emptied, and dialog 2 is
 * shown.
 */
package com.car.insurance.music.queen;

final class TrackSelectionRunnable
    implements Runnable
{
    final Audio488938 owner;
    final AudioItem item;

    TrackSelectionRunnable(Audio488938 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
