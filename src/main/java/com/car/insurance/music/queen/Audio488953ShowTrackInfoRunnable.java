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
            activity.removeDialog(3);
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
            activity.showDialog(2);
        }

        Audio488953ShowTrackInfoRunnable(final Audio488953 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
        final Audio488953 activity;
        final AudioItem item;
}
