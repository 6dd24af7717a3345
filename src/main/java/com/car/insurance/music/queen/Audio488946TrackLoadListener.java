/*
 * Listener for one item's stream-info download. A result goes to the activity's showTrackInfo
 * together with the captured item, and errors -3 and -1 store their text in lastErrorHtml.
 */
package com.car.insurance.music.queen;

/**
  * Receives stream information for an item so it can be displayed,
  * or an error message.
  */
final class Audio488946TrackLoadListener implements StreamInfoTask.DownloadListener {
    final Audio488946 outer;


    final AudioItem    item;


    Audio488946TrackLoadListener(Audio488946 audio488946, AudioItem audioitem)
    {
        outer = audio488946;
        item = audioitem;
    }


    /**
     * The item bound at construction is passed on, so the result is shown for the item that
     * started the download.
     */
    @Override
public final void onLoaded(StreamInfo info) { outer.showTrackInfo(item, info); }

    @Override
public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message text. Every other code is dropped.
        if(i == -3 || i == -1)
        {
            outer.lastErrorHtml = s;
        } 
    }
}
