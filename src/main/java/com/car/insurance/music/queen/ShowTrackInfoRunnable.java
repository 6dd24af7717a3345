/*
 * Runnable that fills the track-info fields of Audio488928 from an AudioItem's title and
 * description alone, blanks artist, album, year and shoutcast, and then swaps dialog 3 for dialog
 * 2.
 */
package com.car.insurance.music.queen;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio488928 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio488928 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio488928.access$4500(this.audio);
        Audio488928.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Empty strings, not null, so each field always holds text when dialog 2 is shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio488928.access$4300(this.audio);
        this.audio.isPlayingCurrentPlaylist = true;
        this.audio.showDialog(2);
    }
}
