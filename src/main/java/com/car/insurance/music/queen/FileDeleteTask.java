/*
 * doInBackground runs the deletes on a worker thread, and onPostExecute hands the combined result
 * back to the callback on the main thread.
 */
package com.car.insurance.music.queen;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps trying every path after a failure; one failed delete makes the result
            // false, and an empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
