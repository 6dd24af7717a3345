package com.car.insurance.music.queen;

/** Shows the track-info dialog with only the item's own title and description. **/
final class Audio488930$18
    implements Runnable
{
    final Audio488930 owner;
    final AudioItem item;

    Audio488930$18(Audio488930 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This gives the same fields as a null pack in the callback variant. Here the reset runs
        // before the fields are filled, not after.
        owner.removeDialog(3);
        Audio488930.clearTrackInfo(owner);
        Audio488930.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio488930.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
