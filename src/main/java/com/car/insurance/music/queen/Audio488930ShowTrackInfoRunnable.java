/*
 * Runnable that ends a pending lookup on Audio488930 by removing dialog 3 and clearing
 * metadataTask and pendingItem. It then fills the fields from the item and opens dialog 2.
 */
package com.car.insurance.music.queen;

/** Shows the track-info dialog with only the item's own title and description. **/
final class Audio488930ShowTrackInfoRunnable
    implements Runnable
{
    final Audio488930 owner;
    final AudioItem item;

    Audio488930ShowTrackInfoRunnable(Audio488930 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This gives the same fields as a null pack in the callback variant.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Zero scroll opens the new text at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
