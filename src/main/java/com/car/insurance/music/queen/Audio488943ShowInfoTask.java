/*
 * Works like the null-info path of Audio488943InfoListener but without any callback. It removes
 * dialog 3, clears the pending task and item, fills the title and description from the item,
 * blanks the artist, album, year and shoutcast fields, resets the scroll and shows dialog 2.
 */
package com.car.insurance.music.queen;

final class Audio488943ShowInfoTask implements Runnable {
    final Audio488943 owner;
    final AudioItem item;

    Audio488943ShowInfoTask(final Audio488943 p, final AudioItem item) {
        this.owner = p;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Always clear it first incase it was shown before.
        owner.pendingTask = null;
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
