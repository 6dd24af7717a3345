package com.car.insurance.music.queen;

/**
 * Shows info for an item with only its title and path; every other field is blanked.
 */
final class Audio488908$18 implements Runnable {
    final Audio488908 audio;
    final AudioItem item;

    Audio488908$18(final Audio488908 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio488908.access$4500(this.audio);
        Audio488908.access$4700(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio488908.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
