/*
 * Completes one item's track-info lookup. The activity's text fields are filled, artist, album and
 * year from the result and title and description from the item, and then DIALOG_TRACK_INFO is
 * shown.
 */
package com.car.insurance.music.queen;

final class Audio488951TrackInfoCallback implements InfoCallback {
    final Audio488951 audio;
    final AudioItem item;

    Audio488951TrackInfoCallback(Audio488951 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 is shown.
        audio.removeDialog(Audio488951.DIALOG_GETTING_TRACK_INFO);
        // State is reset first, so nothing from the previous track survives the assignments below.
        audio.pendingTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields set to empty strings
        // rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blank on both paths; no field of the result is copied into it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The new dialog starts at scroll offset 0.
        audio.trackInfoScrollY = 0;
        // This is set before showDialog, so the dialog is built with the flag already true.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio488951.DIALOG_TRACK_INFO);
    }
}
