package com.car.insurance.music.queen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote stations, playlists and files servers. It serves the files of a folder
 * over HTTP, and plays the sounds of the folder's "station" subfolder in turn as a live stream at
 * /station, whose Shoutcast-style status page /7.html it builds from its own state: the listeners
 * of the stream now, at most and in all, and the title and bitrate of the sound on air. Its
 * address is the pom's media.server setting.
 */
public final class MediaServer implements HttpHandler {

    private static final String STATION = "station";
    /** the most listeners the stream takes at once */
    private static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    /** the number of sounds the stream has played: the next one is on air */
    private int played;

    /** A server at the address, such as "http://localhost:8089", for the folder's files. */
    public MediaServer(String address, File folder) throws IOException {
        URI uri = URI.create(address);
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File[] sounds = new File(folder, STATION).listFiles();
        if (sounds != null && "/7.html".equals(path)) {
            sendStatus(exchange, sounds);
        } else if (sounds != null && ("/" + STATION).equals(path)) {
            stream(exchange, sounds);
        } else {
            sendFile(exchange, new File(folder, path));
        }
    }

    private void sendStatus(HttpExchange exchange, File[] sounds) throws IOException {
        String status;
        synchronized (this) {
            File onAir = sounds.length > 0 ? onAir(sounds) : null;
            status = currentListeners + "," + (onAir != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + listenerAddresses.size() + "," + (onAir != null ? bitrate(onAir) : 0)
                    + "," + (onAir != null ? onAir.getName().replaceFirst("\\.[^.]*$", "") : "");
        }
        send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes("UTF-8"));
    }

    /**
     * Here /station sends one whole sound with a fixed length and then closes, and the next
     * request gets the next sound. A Shoutcast server instead sends audio without end over one
     * connection, with ICY headers.
     */
    private void stream(HttpExchange exchange, File[] sounds) throws IOException {
        File onAir;
        synchronized (this) {
            if (sounds.length == 0 || currentListeners == MAX_LISTENERS) {
                onAir = null;
            } else {
                onAir = onAir(sounds);
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        }
        if (onAir == null) {
            send(exchange, 503, "text/plain", "Stream unavailable".getBytes("UTF-8"));
            return;
        }
        try {
            sendFile(exchange, onAir);
        } finally {
            synchronized (this) {
                currentListeners--;
                played++;
            }
        }
    }

    private File onAir(File[] sounds) {
        Arrays.sort(sounds);
        return sounds[played % sounds.length];
    }

    /** The bitrate in kbit/s of a WAV sound, from its header's byte rate; 0 for other sounds. */
    private static int bitrate(File sound) throws IOException {
        byte[] header = new byte[32];
        try (InputStream in = new FileInputStream(sound)) {
            if (in.read(header) < header.length || !"RIFF".equals(new String(header, 0, 4, "US-ASCII"))) {
                return 0;
            }
        }
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
