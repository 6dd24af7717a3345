package com.car.insurance.music.queen;

final class TrackInfoCallback implements InfoCallback {
    final Audio488956 outer;
    final AudioItem item;

    TrackInfoCallback(Audio488956 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are cleared and refilled, and dialog 2 is shown
        // last.
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still opens the dialog, with empty artist, album and year.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        // Set before refreshTrackInfoMenu so the menu sees the flag already true.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoMenu();
        outer.showDialog(2);
    }
}
