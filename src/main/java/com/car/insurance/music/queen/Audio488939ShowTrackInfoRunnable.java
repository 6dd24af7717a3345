/*
 * Runnable that ends a pending lookup on Audio488939 by removing dialog 3 and clearing
 * metadataTask and pendingItem, then opens dialog 2.
 */
package com.car.insurance.music.queen;

/**
 * Shows the title and description only, with the other fields blank.
 */
final class Audio488939ShowTrackInfoRunnable implements Runnable {

    final Audio488939 audio;
    final AudioItem item;

    Audio488939ShowTrackInfoRunnable(Audio488939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zero scroll opens the text at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
