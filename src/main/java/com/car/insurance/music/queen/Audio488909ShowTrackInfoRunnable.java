/*
 * Runnable that ends a pending lookup on Audio488909 and opens DIALOG_TRACK_INFO built only from
 * the item's title and description.
 */
package com.car.insurance.music.queen;

/**
 * Shows info for an item with only its title and description; every other field is blanked.
 */
final class Audio488909ShowTrackInfoRunnable implements Runnable {
    final Audio488909 audio;
    final AudioItem item;

    Audio488909ShowTrackInfoRunnable(final Audio488909 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clearing DIALOG_GETTING_TRACK_INFO, infoTask and pendingItem first leaves no lookup
        // marked as pending when the info dialog opens.
        this.audio.removeDialog(Audio488909.DIALOG_GETTING_TRACK_INFO);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Zero scroll makes the new text open at its top rather than at the last track's offset.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio488909.DIALOG_TRACK_INFO);
    }
}
