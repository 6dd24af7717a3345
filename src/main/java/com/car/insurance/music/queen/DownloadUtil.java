/*
 * Splits a download into steps that callers run in order. openConnection connects with the given
 * timeouts and headers, hasContentType checks the reply's MIME type against an accepted set, and
 * downloadToFile streams the body to disk under a ProgressCallback. downloadToFile always
 * disconnects the connection it is given, so each connection serves one download.
 */
package com.car.insurance.music.queen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file over HttpURLConnection. */
public final class DownloadUtil {

    public interface ProgressCallback {
        /** The bytes read between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean reportProgress(long progressBytes);
    }

    private DownloadUtil() {
    }

    /**
     * Connects to the URL, sending the accept header and user agent when given. Returns null for a
     * URL that is not http or https.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Schemes such as file: give non-HTTP connections, so the caller gets null before any
        // headers are set or any connection is made.
        if (!(connection instanceof HttpURLConnection)) return null;
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        conn.connect();
        return conn;
    }

    /** Whether the response's MIME type, without its parameters, is one of the types. */
    public static boolean hasContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the types in the collection
        // must be lower case to match.
        String mimeType = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
        return types.contains(mimeType.toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to the file, reporting the bytes written after each buffer full and
     * at the end. Stops when the callback asks to; a failed response throws.
     */
    public static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        try {
            // getContentLength returns -1 when the server sends no length, and the callback
            // receives that value unchanged.
            callback.setTotalBytes(conn.getContentLength());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long written = 0;
                int read = 0;
                while (read >= 0) {
                    int filled = 0;
                    // The inner loop fills the whole buffer before each write, so progress is
                    // reported once per getBufferSize bytes. At end of stream read becomes -1, the
                    // partial buffer is written and reported, and the outer loop ends.
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    written += filled;
                    // When the callback stops the download, the partial file stays on disk; the
                    // streams are still closed below.
                    if (callback.reportProgress(written)) break;
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // disconnect runs even when opening either stream throws, as getInputStream does for
            // an error response.
            conn.disconnect();
        }
    }
}
