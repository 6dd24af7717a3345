/*
 * Listener that passes one item's loaded StreamInfo to Audio488930.loadTrackInfo and keeps some
 * error HTML in lastBadHtml.
 */
package com.car.insurance.music.queen;

/** Receives the stream info requested for an item. **/
final class Audio488930TrackLoadListener
    implements StreamInfoTask.DownloadListener
{
    final Audio488930 owner;
    final AudioItem item;

    Audio488930TrackLoadListener(Audio488930 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info)
    {
        // The item captured at construction travels with the result, so the owner knows which
        // entry the info belongs to.
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two codes keep the returned HTML on the owner. Other error codes are dropped.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
