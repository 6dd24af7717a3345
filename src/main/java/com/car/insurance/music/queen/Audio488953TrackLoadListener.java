/*
 * Stream-info listener tied to one item. A loaded result is handed, together with the item, to the
 * activity's showDialog(item, streamInfo) overload. Errors -3 and -1 store the returned html in
 * lastBadHtml.
 */
package com.car.insurance.music.queen;

/**
 * Download callback for one track's stream info, forwarded to the activity.
 */
final class  Audio488953TrackLoadListener implements StreamInfoTask.DownloadListener
{

        @Override
        public final void onLoaded(final StreamInfo streamInfo)
        {
            // This is a two-argument showDialog declared on the activity, taking an AudioItem, not
            // Activity.showDialog(int).
            activity.showDialog(item, streamInfo);
        }

        @Override
        public final void onError(final String html, final int error)
        {
            // Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
            if ((error == -3) || (error == -1))
            {
                activity.lastBadHtml = html;
            }
        }
        /**
         * Fixed at construction, so a result is never matched to a later item.
         */
        final Audio488953 activity;
        final AudioItem item;

        Audio488953TrackLoadListener(final Audio488953 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
}
