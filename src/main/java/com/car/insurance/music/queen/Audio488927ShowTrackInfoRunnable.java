package com.car.insurance.music.queen;

final class Audio488927ShowTrackInfoRunnable implements java.lang.Runnable {
   final Audio488927 this$0;
   final AudioItem item;

   Audio488927ShowTrackInfoRunnable(Audio488927 audio488927, AudioItem item) {
      this.this$0 = audio488927;
      this.item = item;
   }

   /**
    * Same result as a null metadata callback.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.trackInfoTitle = item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }

}
