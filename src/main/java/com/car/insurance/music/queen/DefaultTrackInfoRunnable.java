/*
 * Shows track info built only from the item itself: it dismisses the getting-track-info dialog,
 * clears the pending task and track, takes title and description from the item, blanks artist,
 * album, year and shoutcast, resets scrolling and opens the track-info dialog.
 */
package com.car.insurance.music.queen;

final class DefaultTrackInfoRunnable implements Runnable {
    final Audio488935 outer;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audio488935 audio488935, AudioItem audioItem) {
        outer = audio488935;
        item = audioItem;
    }

    @Override
    public final void run() {
        String s = "";
        outer.removeDialog(Audio488935.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = s;
        outer.trackInfoAlbum = s;
        outer.trackInfoYear = s;
        outer.trackInfoShoutcast = s;
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio488935.DIALOG_TRACK_INFO);
    }
}
