/*
 * Shows one item's track info dialog (2) with no fetched metadata. Dialog 3 is removed and
 * loadTask and pendingItem are cleared. Title and description come from the item, the other text
 * fields are blanked and the scroll is reset.
 */
package com.car.insurance.music.queen;

final class Audio488950ShowTrackInfoRunnable implements Runnable {
    final Audio488950 owner;
    final AudioItem item;

    Audio488950ShowTrackInfoRunnable(Audio488950 activity,
                                  AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This is the same display as the track-info callback but with no info.
        owner.removeDialog(3);
        // Both are nulled here so the activity no longer holds the finished task or its item.
        owner.loadTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
