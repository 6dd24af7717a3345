/*
 * Shows one item's track info with no fetched metadata. It removes dialog 3 and calls the
 * activity's static helpers to cancel the timeout and prepare the dialog. It then sets the text
 * fields, refreshes them and opens dialog 2.
 */
package com.car.insurance.music.queen;

/**
 * Shows the track info dialog with only the item's title and description, all other fields blank.
 */
final class Audio488949ShowTrackInfoRunnable implements Runnable {
   final Audio488949 activity;
   final AudioItem item;

   Audio488949ShowTrackInfoRunnable(Audio488949 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio488949.cancelTrackInfoTimeout(this.activity);
      // Here the dialog is prepared before the fields are set, whereas the info callback prepares
      // it after refreshTrackInfo.
      Audio488949.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // refreshTrackInfo runs after all six text fields are assigned, so it sees this item's
      // values.
      Audio488949.refreshTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
