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
        // Missing info clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        owner.removeDialog(3);
        owner.hideControls();
        owner.trackInfoTitle = item.title;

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

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateStatusBar();

        // The orientation is unlocked only after all fields are set and the status bar is updated.
        owner.showingTrackInfo = true;
        owner.unlockOrientation();
        owner.showDialog(2);
    }
}
