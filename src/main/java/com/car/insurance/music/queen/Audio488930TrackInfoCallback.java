/*
 * Callback that receives an item's metadata on Audio488930 and ends the lookup. It copies the
 * item's title and description, plus any artist, album and year, into the owner and opens dialog
 * 2.
 */
package com.car.insurance.music.queen;

/** Shows the track-info dialog once the track info has been fetched. **/
final class Audio488930TrackInfoCallback
    implements InfoCallback
{
    final Audio488930 owner;
    final AudioItem item;

    Audio488930TrackInfoCallback(Audio488930 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    // A null pack leaves the artist, album and year empty.
    @Override
    public final void onTrackInfo
        (
            TrackInfo pack
        )
    {
        // The old dialog and info are cleared first. The title and description always come from
        // the item, whether or not pack is null.
        owner.removeDialog(3);
        // Nulling metadataTask and pendingItem marks no lookup as pending once the dialog is up.
        owner.metadataTask = null;
        owner.pendingItem = null;
        if (pack != null)
        {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = pack.artist;
            owner.trackInfoAlbum = pack.album;
            owner.trackInfoYear = pack.year;
        }
        else
        {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blanked on this path, with or without metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets so each track's info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
