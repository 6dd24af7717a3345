/*
 * Fetches a stream server's status page in the background and turns it into a StreamInfo.
 * doInBackground builds the page address, reads the body as UTF-8 and hands it to parse; any step
 * that fails leaves a code in the error field and returns null. onPostExecute then reads that
 * field and the result on the same task instance, calling onError before onLoaded, so the listener
 * always hears onLoaded last.
 */
package com.car.insurance.music.queen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the status of a live stream from its server's Shoutcast-style status page: /7.html on the
 * stream's host and port, whose body reads
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class StreamInfoTask extends MetadataTask<String, StreamInfo> {

    /**
     * Ends every task with onLoaded, with StreamInfo.empty() when it failed; a failure first gets
     * onError with the stream's uri and one of the codes below.
     */
    public interface DownloadListener {
        void onLoaded(StreamInfo info);

        void onError(String uri, int code);
    }

    /** the server answered with an error status: it has no status page */
    private static final int ERROR_STATUS = -1;
    /** the server could not be reached or read */
    private static final int ERROR_CONNECTION = -2;
    /** the page is not a status page */
    private static final int ERROR_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String uri;
    /**
     * 0 means no error; it is set only in doInBackground and read in onPostExecute.
     */
    private int error;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // a Shoutcast server sends the page to a browser, and the stream itself to anyone else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer but 200 counts as ERROR_STATUS, and the body is then not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_STATUS;
                    return null;
                }
                StreamInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    error = ERROR_PAGE;
                }
                return info;
            } finally {
                // Runs on every way out of the inner try, including the early return for a bad
                // status.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onLoaded(info != null ? info : StreamInfo.empty());
    }

    /** The status in a page's body, or null when the page is not a status page. */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // the song title is all that follows the sixth comma: it may hold commas itself
        String[] values = body.group(1).split(",", 7);
        // The split limit keeps everything after the sixth comma in the seventh part, untrimmed:
        // "12,1,40,100,9,128,A, B" gives the title "A, B". Fewer than six commas leaves too few
        // parts for a status page.
        if (values.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo(values[6]);
            // Each number is trimmed first, so spaces around the commas are allowed; any
            // non-number rejects the whole page as ERROR_PAGE.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
