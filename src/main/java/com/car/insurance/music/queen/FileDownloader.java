/*
 * An IntentService that downloads one URL per queued intent into a file, reporting each stage
 * through local broadcasts. onStartCommand runs on the main thread and handles cancel requests at
 * once. onHandleIntent runs queued downloads one at a time on the worker thread. The two threads
 * share the volatile fields fromUri, timestamp and cancelled, and the cancel flag on
 * progressListener, which the download loop polls through ProgressReporter.reportProgress.
 * broadcastManager must be set in onCreate before any broadcast is sent.
 */
package com.car.insurance.music.queen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Sent with startService; stops the running download whose EXTRA_FROM_URI matches, or any
     * download when that extra is absent.
     */
    public static final String ACTION_CANCEL = "com.car.insurance.music.queen.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT, each
     * carrying EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED = "com.car.insurance.music.queen.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.car.insurance.music.queen.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.car.insurance.music.queen.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.car.insurance.music.queen.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.car.insurance.music.queen.FileDownloader.broadcast.PROGRESS";
    /**
     * Keys read from start intents; a missing EXTRA_OVERWRITE counts as true and a missing
     * EXTRA_TIMESTAMP counts as 0.
     */
    private static final String EXTRA_FROM_URI = "com.car.insurance.music.queen.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.car.insurance.music.queen.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.car.insurance.music.queen.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.car.insurance.music.queen.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.car.insurance.music.queen.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.car.insurance.music.queen.extra.OVERWRITE";
    /**
     * Extras added to outgoing broadcasts: byte counts on PROGRESS, and the exception message on
     * ERROR.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.car.insurance.music.queen.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.car.insurance.music.queen.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.car.insurance.music.queen.extra.ERROR_MESSAGE";
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; they hold the last handled intent's values.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel reaches only the reporter of the current transfer.
     */
    ProgressReporter progressListener;
    /**
     * onHandleIntent checks this after downloadFile returns, so it can send CANCELLED instead of
     * DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // The name is used for the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so it stops at its next progress report.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are acted on here, before queuing, because the queue is blocked while a download
        // runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String _fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long ms = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // a cancel request older than the current download is ignored
                    boolean valid = ms == 0 || timestamp == 0 || ms >= timestamp;
                    // A null URI cancels whatever is running, while an empty one cancels nothing.
                    // Otherwise the URI must equal the current fromUri and pass the timestamp
                    // check. For example, with a current timestamp of 2000, a cancel carrying 1500
                    // is ignored, and one carrying 0 or 2000 is accepted.
                    if (_fromUri == null || (_fromUri.length() > 0 && _fromUri.equals(fromUri) && valid)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        // Reports the URI being stopped, taken from the shared field rather than
                        // from the cancel intent.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its intent reaches the queue too, and is dropped.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Published so that a later cancel can be compared against this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a source or target there is nothing to do; receivers get ERROR instead.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means an IOException was already reported as ERROR.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancel is checked first, so a transfer stopped part way is never reported as DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file, intent);
        }
    }

    /**
     * Returns the target file, or null after an IOException has been broadcast as ERROR. Throws
     * IllegalArgumentException when a directory target yields no filename.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent originalIntent) {

        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // For a directory target, the name comes from the URL. For example, toPath "/sdcard/Music"
        // and a URL ending in "song.mp3" give "/sdcard/Music/song.mp3".
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // An existing file is kept untouched and sent no DOWNLOADING or PROGRESS broadcasts;
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists())
            return file;

        // keeps Wi-Fi awake while the download runs
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wl != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wl.setReferenceCounted(false);
                try {
                    // If the lock cannot be acquired, the failure is logged and the download goes
                    // on without it.
                    wl.acquire();
                } catch (UnsupportedOperationException ignore) {
                    ignore.printStackTrace();
                }
            }

            // Sent before connecting, with the resolved absolute path rather than the requested
            // toPath.
            broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);

            // The reporter gets its own copy of the intent, whose extras go into every PROGRESS
            // broadcast.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = DownloadUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // A rejected content type is raised as an IOException so that it follows the same
                // ERROR path and returns null.
                if (unacceptableMimeTypes != null && DownloadUtil.hasContentType(conn, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                // The reporter supplies the buffer size and total, and reportProgress tells the
                // transfer whether it was cancelled.
                DownloadUtil.downloadToFile(conn, file, progressListener);
            }

            return file;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);

        } finally {
            // Runs on every exit path; isHeld guards the case where acquire failed.
            if (wl != null && wl.isHeld())
                wl.release();
        }

        return null;
    }

    /**
     * The starting intent's extras are copied first, so the URI and resolved path put afterwards
     * replace same-named keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Called from reportProgress on the worker thread, once per report.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message comes from an exception or a string resource and may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, File file, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other helpers, this one also skips the copy when the intent has no extras.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The callback handed to DownloadUtil; it holds the expected size and a cancel flag that the
     * service sets from the main thread.
     */
    final class ProgressReporter implements DownloadUtil.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB. For example, a total of 100,000,000
            // gives 5,000,000, while 10,000,000 gives 2,097,152, as does a total of 0 before
            // setTotalBytes is called.
            return Math.max((int) (0.05d * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and every call returns true.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);

            return cancelled;
        }
    }
}
