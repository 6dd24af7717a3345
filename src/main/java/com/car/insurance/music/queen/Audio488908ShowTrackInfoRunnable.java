/*
 * Runnable that ends a pending lookup on Audio488908 and opens DIALOG_TRACK_INFO built from the
 * item alone.
 */
package com.car.insurance.music.queen;

/**
 * Shows info for an item with only its title and description; every other field is blanked.
 */
final class Audio488908ShowTrackInfoRunnable implements Runnable {
    final Audio488908 audio;
    final AudioItem item;

    Audio488908ShowTrackInfoRunnable(final Audio488908 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing the progress dialog and nulling trackInfoTask and gettingTrackInfoItem first
        // leaves no lookup marked as pending when the info dialog opens.
        this.audio.removeDialog(Audio488908.DIALOG_DATA_GET_PROGRESS);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll goes back to zero so the new text opens at its top, not at the previous track's
        // offset.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio488908.DIALOG_TRACK_INFO);
    }
}
