/*
 * Holds the activity and one item. When run, it replaces the getting-track-info dialog with the
 * track info dialog for that item. pendingTask and pendingTrackItem are cleared, the text fields
 * are set from the item or blanked, and trackInfoScrollY returns to 0.
 */
package com.car.insurance.music.queen;

final class Audio488951ShowTrackInfoRunnable implements Runnable {
    final Audio488951 audio;
    final AudioItem item;

    Audio488951ShowTrackInfoRunnable(Audio488951 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same display as the info callback, but with only title and description, and all other fields
     * empty.
     */
    @Override
    public final void run() {
        // The reset comes before the fields are filled, so stale values are cleared.
        audio.removeDialog(Audio488951.DIALOG_GETTING_TRACK_INFO);
        // Both are nulled so the activity holds no reference to the finished request or its item.
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio488951.DIALOG_TRACK_INFO);
    }
}
