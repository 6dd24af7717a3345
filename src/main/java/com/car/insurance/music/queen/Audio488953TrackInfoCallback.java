/*
 * Receives the track-info result for one item and shows it. trackInfoTask and gettingTrackInfo are
 * cleared. Artist, album and year are copied from the result, or blanked when it is null, and
 * title and description come from the item. The scroll resets to 0 before DIALOG_SHOW_TRACKINFO
 * opens.
 */
package com.car.insurance.music.queen;

/**
 * Shows the info dialog once track info arrives. Dialog 3 is removed first.
 */
final class Audio488953TrackInfoCallback implements InfoCallback {
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(Audio488953.DIALOG_TRACKINFO_PROGRESS);
        // Both are nulled so the activity no longer holds the finished task or its item.
        activity.trackInfoTask=null;
        activity.gettingTrackInfo=null;
    
        activity.trackTitle=item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if(trackInfo!=null){
            activity.trackArtist=trackInfo.artist;
            activity.trackAlbum=trackInfo.album;
            activity.trackYear=trackInfo.year;
        }else{
            activity.trackArtist="";
            activity.trackAlbum="";
            activity.trackYear="";
        }
        // Always cleared, whether or not track info arrived.
        activity.trackShoutcast="";
        activity.trackDescription=item.description;
        activity.trackInfoScrollY=0;
        activity.showingTrackInfo=true;
        activity.showDialog(Audio488953.DIALOG_SHOW_TRACKINFO);
    }

        Audio488953TrackInfoCallback(final Audio488953 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
        /**
         * Set once in the constructor, so this callback's result stays paired with this item.
         */
        final Audio488953 activity;
        final AudioItem item;
}
