/*
 * A track-info callback. When info arrives, it removes dialog 3, fills the owner's track-info
 * fields from the item and the returned info, and shows dialog 2.
 */
package com.car.insurance.music.queen;

final class PlaylistInfoListener
    implements InfoCallback
{
    final Audio488938 owner;
    final AudioItem item;

    PlaylistInfoListener(Audio488938 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;

        // A null info still shows the dialog, with artist, album and year set empty.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The Shoutcast field is always emptied, and the scroll position is reset to the top.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
