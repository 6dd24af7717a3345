/*
 * Finishes one item's track-info lookup on the activity. The getting-track-info dialog is removed
 * and trackInfoTask and pendingTrackItem are cleared. The text fields are filled from the item and
 * the result, and DIALOG_TRACK_INFO is shown.
 */
package com.car.insurance.music.queen;

final class Audio488956TrackInfoCallback implements InfoCallback {
    final Audio488956 outer;
    final AudioItem item;

    Audio488956TrackInfoCallback(Audio488956 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are cleared and refilled, and dialog 2 is shown
        // last.
        outer.removeDialog(Audio488956.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;

        // The title comes from the item on both paths; the result never supplies it.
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
        // Shoutcast is blank whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The dialog starts at scroll offset 0 rather than where an earlier item was left.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio488956.DIALOG_TRACK_INFO);
    }
}
