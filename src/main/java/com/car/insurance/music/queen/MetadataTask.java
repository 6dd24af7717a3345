/*
 * Gives the metadata tasks a shared AsyncTask base and a helper that frees a
 * MediaMetadataRetriever. The helper logs, rather than passes on, the IOException its release can
 * throw, so a finally block can call it.
 */
package com.car.insurance.music.queen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that looks up the info of one track in the background and hands it to its caller on the
 * main thread; a screen keeps the one it runs so that it can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
