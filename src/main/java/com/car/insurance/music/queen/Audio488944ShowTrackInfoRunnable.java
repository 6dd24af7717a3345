/*
 * Shows the track info dialog (id 2) for one item with no fetched metadata. It first removes
 * dialog 3 and clears metadataTask and pendingItem; title and description come from the item and
 * the other text fields are blanked.
 */
package com.car.insurance.music.queen;

final class Audio488944ShowTrackInfoRunnable implements Runnable
{
    final Audio488944 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Marks the info dialog as showing, set ahead of the showDialog call.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio488944ShowTrackInfoRunnable(Audio488944 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
}
