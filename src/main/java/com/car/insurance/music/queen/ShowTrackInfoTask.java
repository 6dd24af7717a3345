/*
 * Runnable that closes the player's "getting info" dialog and opens the track info dialog. It
 * fills the dialog only from the item's title and description, blanks the other fields and the
 * scroll position, and clears the pending task and item.
 */
package com.car.insurance.music.queen;

final class ShowTrackInfoTask implements Runnable {
    final Audio488956 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audio488956 audioPlayer, AudioItem audioItem) {
        outer = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Uses only the item's title and description.
        outer.removeDialog(Audio488956.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio488956.DIALOG_TRACK_INFO);
    }
}
