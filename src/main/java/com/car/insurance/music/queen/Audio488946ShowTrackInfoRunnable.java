/*
 * Opens the track info dialog for one item without fetched info. It removes the progress dialog
 * and clears trackInfoTask and pendingTrackItem so no request is held as pending. It then fills
 * title and description from the item, blanks the rest and resets the scroll to 0.
 */
package com.car.insurance.music.queen;

final class Audio488946ShowTrackInfoRunnable implements Runnable {
    final Audio488946    outer;


    final AudioItem           item;


    Audio488946ShowTrackInfoRunnable(Audio488946 audio488946, AudioItem audioitem) {
        outer = audio488946;
        item = audioitem;
    }


    @Override
public final void run() {
        // This gives the same display as a null info result: only the title and description come
        // from the item, and the other fields are blanked.
        outer.removeDialog(Audio488946.DIALOG_PROGRESS);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Marks the info dialog as open; this is set ahead of showDialog.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio488946.DIALOG_TRACK_INFO);
    }
}
