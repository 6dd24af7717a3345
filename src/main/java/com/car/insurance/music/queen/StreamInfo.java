/*
 * Holds one reading of a stream server's status: StreamInfoTask fills the public counters after
 * building it with the song title, and empty() hands out one shared instance whose counters stay 0
 * unless changed and whose title is empty.
 */
package com.car.insurance.music.queen;

/**
 * The status of a live stream's server, as its Shoutcast-style status page (/7.html) tells it.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    public int currentListeners;
    /** 1 when the stream is up */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** in kbit/s */
    public int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The info that stands for "no status": the task that could not get one ends with it. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
