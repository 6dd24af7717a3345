/*
 * Callback that receives metadata for one item on Audio488927 and clears the lookup fields. It
 * copies the item's title and description, plus any artist, album and year, then opens dialog 2.
 */
package com.car.insurance.music.queen;

final class Audio488927TrackInfoCallback implements InfoCallback {
   final Audio488927 owner;
   final AudioItem item;

   Audio488927TrackInfoCallback(Audio488927 audio488927, AudioItem item) {
      this.owner = audio488927;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackMetaData) {
      // Dialog 3 is removed before the track info is reset and dialog 2 shown.
      this.owner.removeDialog(3);
      // Nulling metadataTask and trackInfoItem marks no lookup as pending.
      this.owner.metadataTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = item.title;
      // Null metadata leaves artist, album and year as empty strings rather than null.
      if (trackMetaData != null) {
         this.owner.trackInfoArtist = trackMetaData.artist;
         this.owner.trackInfoAlbum = trackMetaData.album;
         this.owner.trackInfoYear = trackMetaData.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      // Shoutcast is blanked whether or not metadata arrived.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = item.description;
      // Zero scroll opens each track's text at the top.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

}
