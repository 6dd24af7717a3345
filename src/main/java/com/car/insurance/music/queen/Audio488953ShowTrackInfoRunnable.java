/*
 * Shows the info dialog for one item when no track info was fetched. It removes the progress
 * dialog and clears trackInfoTask and gettingTrackInfo. It writes the item's title and description
 * into the activity's track fields with the rest blanked, resets the scroll and opens
 * DIALOG_SHOW_TRACKINFO.
 */
package com.car.insurance.music.queen;

/**
 * Fallback that shows the info dialog with only the item's title and description, leaving every
 * other field empty.
 */
final class  Audio488953ShowTrackInfoRunnable implements Runnable
{

        @Override
        public final void run()
        {
            // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
            activity.removeDialog(Audio488953.DIALOG_TRACKINFO_PROGRESS);
            activity.trackInfoTask=null;
            activity.gettingTrackInfo=null;
            activity.trackTitle=item.title;
            activity.trackArtist="";
            activity.trackAlbum="";
            activity.trackYear="";
            activity.trackShoutcast="";
            activity.trackDescription=item.description;
            activity.trackInfoScrollY=0;
            activity.showingTrackInfo=true;
            activity.showDialog(Audio488953.DIALOG_SHOW_TRACKINFO);
        }

        Audio488953ShowTrackInfoRunnable(final Audio488953 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
        /**
         * These fields are declared after the constructor, which sets them, and run reads them.
         */
        final Audio488953 activity;
        final AudioItem item;
}
