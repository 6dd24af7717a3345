package com.car.insurance.music.queen;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio488909$17 implements InfoCallback {
    final Audio488909 audio;
    final AudioItem item;

    Audio488909$17(final Audio488909 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio488909.access$4500(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre, so values from an earlier track are
        // never left in place.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio488909.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio488909.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
