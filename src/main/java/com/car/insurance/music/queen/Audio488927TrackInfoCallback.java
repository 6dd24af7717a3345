package com.car.insurance.music.queen;

final class Audio488927TrackInfoCallback implements InfoCallback {
   final Audio488927 this$0;
   final AudioItem item;

   Audio488927TrackInfoCallback(Audio488927 audio488927, AudioItem item) {
      this.this$0 = audio488927;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackMetaData) {
      // Dialog 3 is removed before the track info is reset and dialog 2 shown.
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.trackInfoTitle = item.title;
      // Null metadata leaves artist, album and year as empty strings rather than null.
      if (trackMetaData != null) {
         this.this$0.trackInfoArtist = trackMetaData.artist;
         this.this$0.trackInfoAlbum = trackMetaData.album;
         this.this$0.trackInfoYear = trackMetaData.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }

}
