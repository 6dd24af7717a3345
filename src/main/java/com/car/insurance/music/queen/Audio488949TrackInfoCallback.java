/*
 * Handles a finished track-info lookup for one item. Dialog 3 is removed and the timeout helper is
 * called. The six text fields are then filled from the item and the result, refreshTrackInfo and
 * prepareTrackInfoDialog are called on the activity, and dialog 2 is shown.
 */
package com.car.insurance.music.queen;

/**
 * Fills the activity's track info fields for one item and shows dialog 2 once the lookup answers.
 */
final class Audio488949TrackInfoCallback implements InfoCallback {
   final Audio488949 activity;
   final AudioItem item;

   Audio488949TrackInfoCallback(Audio488949 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audio488949.cancelTrackInfoTimeout(this.activity);
      // The title always comes from the item, not from the result.
      this.activity.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year left empty.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast is cleared on both paths; no value from the result is copied into it.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio488949.refreshTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      // Fields are filled and refreshed before the dialog is prepared and shown.
      Audio488949.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
