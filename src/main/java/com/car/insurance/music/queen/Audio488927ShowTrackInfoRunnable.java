/*
 * Runnable that ends a pending lookup on Audio488927 by removing dialog 3 and clearing
 * metadataTask and trackInfoItem. It then opens dialog 2 from the item's title and description
 * alone.
 */
package com.car.insurance.music.queen;

final class Audio488927ShowTrackInfoRunnable implements java.lang.Runnable {
   final Audio488927 owner;
   final AudioItem item;

   Audio488927ShowTrackInfoRunnable(Audio488927 audio488927, AudioItem item) {
      this.owner = audio488927;
      this.item = item;
   }

   /**
    * Same result as a null metadata callback.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.metadataTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      // Scroll goes back to zero so the text opens at its top.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

}
