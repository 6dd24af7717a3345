/*
 * Turns one item's track-info lookup result into the activity's track info dialog. It first
 * removes the progress dialog and clears the pending task and item. It then fills the title,
 * artist, album, year, shoutcast and description fields and resets the scroll before showing
 * DIALOG_TRACK_INFO.
 */
package com.car.insurance.music.queen;

final class Audio488946TrackInfoCallback implements InfoCallback {
    final Audio488946    outer;


    final AudioItem           item;


    Audio488946TrackInfoCallback(Audio488946 audio488946, AudioItem audioitem) {
        outer = audio488946;
        item = audioitem;
    }


    @Override
public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(Audio488946.DIALOG_PROGRESS);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;


        // A null result still shows the dialog, with artist, album and year blanked so that values
        // from an earlier item do not remain.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // This callback always clears the shoutcast field.
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, never from the lookup result.
        outer.trackInfoDescription = item.description;
        // A new dialog starts at scroll offset 0 instead of where the previous item was left.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio488946.DIALOG_TRACK_INFO);
    }
}
