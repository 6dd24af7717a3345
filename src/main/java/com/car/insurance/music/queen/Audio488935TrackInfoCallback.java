/*
 * Callback that takes an item's metadata on Audio488935 and clears trackInfoTask and pendingTrack.
 * It fills the trackInfo fields from the item and any metadata, then shows DIALOG_TRACK_INFO.
 */
package com.car.insurance.music.queen;

final class Audio488935TrackInfoCallback implements InfoCallback {
    final Audio488935 outer;
    final AudioItem item;

    Audio488935TrackInfoCallback(Audio488935 audio488935, AudioItem audioItem) {
        outer = audio488935;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(Audio488935.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        // Title and description always come from the item.
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // One empty string fills all three fields.
            String s = "";
            outer.trackInfoArtist = s;
            outer.trackInfoAlbum = s;
            outer.trackInfoYear = s;
        }
        // The Shoutcast field is always cleared here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll resets to zero so the new text opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio488935.DIALOG_TRACK_INFO);
    }
}
