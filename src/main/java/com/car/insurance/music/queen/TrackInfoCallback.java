/*
 * Callback that receives looked-up track info and copies it, with the AudioItem's title and
 * description, into the track-info fields of Audio488928, then closes dialog 3 and shows dialog 2.
 */
package com.car.insurance.music.queen;

final class TrackInfoCallback implements InfoCallback {
    final Audio488928 audio;
    final AudioItem item;

    TrackInfoCallback(Audio488928 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio488928.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings
        // instead of null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio488928.access$4300(this.audio);
        this.audio.isPlayingCurrentPlaylist = true;
        Audio488928.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
