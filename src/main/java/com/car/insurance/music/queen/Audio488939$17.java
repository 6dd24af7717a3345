package com.car.insurance.music.queen;

final class Audio488939$17 implements InfoCallback {

    final Audio488939 audio;
    final AudioItem item;

    Audio488939$17(Audio488939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Closes dialog 3, fills the track info fields, then shows dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields must be assigned before this call applies them.
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoView();
        audio.showDialog(2);
    }
}
