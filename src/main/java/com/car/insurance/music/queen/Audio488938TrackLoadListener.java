/*
 * Listener that hands one item's loaded StreamInfo to Audio488938.showTrackInfo and stores some
 * error HTML in lastBadHtml.
 */
package com.car.insurance.music.queen;

/**
 * Passes stream info to the owner. On error, the html is kept only for codes -3 and -1, and other
 * codes are dropped.
 */
final class Audio488938TrackLoadListener
    implements StreamInfoTask.DownloadListener
{
    final Audio488938 owner;
    final AudioItem item;

    Audio488938TrackLoadListener(Audio488938 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        // The captured item goes along, so the owner knows which entry the info belongs to.
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        if ((code == -3 || code == -1))
        {
            // A later matching error overwrites the stored HTML.
            owner.lastBadHtml = html;
        }
    }
}
