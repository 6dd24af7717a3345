/*
 * Holds a screen's AudioItem tracks with a separate play order and a current index. The play order
 * is a list of positions into the tracks, and the current index is always a real position or -1.
 * advance and previous walk the order list and map back to item positions, so shuffling only
 * permutes that list. PlaylistBuilder turns parallel resource arrays into a playlist on the spot.
 * PlaylistExpander does the same on a worker thread, downloading each remote .m3u or .pls list and
 * splicing in its entries. PlaylistStore writes the whole state as JSON to an app file, and load
 * followed by toPlaylist reads it back.
 */
package com.car.insurance.music.queen;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current track, the play order and the shuffle and repeat modes. The
 * screen shows the tracks in their own order; shuffle changes only the order they play in.
 */
public class Playlist {

    public enum LoadMode {
        /** the next track starts by itself when one ends */
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum AdvanceReason {
        /** the user asked for the next track */
        MANUAL,
        /** the track ended */
        COMPLETED
    }

    /**
     * One charset is used for remote playlist text and for the saved JSON, so reads and writes
     * agree whatever the device default is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String title;
    /** the asset folder that plain track paths are under */
    public String folder;
    public String description;
    public String artwork;
    public String creator;
    public String link;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept on the playlist so PlaylistAdapter can show a play or pause icon beside the current
     * row; Stopped hides the icon.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Stored as given, not copied. Both builders and toPlaylist pass a list that they do not touch
     * afterwards.
     */
    private final List<AudioItem> items;
    /** the play order: positions in items */
    private final List<Integer> order = new ArrayList<>();
    /**
     * An item position, not a position in order; -1 means no current track. setCurrentIndex keeps
     * this true by mapping any out-of-range value to -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order 0..n-1, so an unshuffled playlist plays in screen order; an
        // empty list gives an empty order.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Tells whether the track types name a remote playlist that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only indices present in both arrays, so a type with no file, or a file with no
        // type, is ignored; the files themselves are never read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A single PLAYLIST-typed entry is enough to make the whole answer true.
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range positions, including -1, give null instead of throwing, so callers can pass
        // getCurrentIndex() without checking it first.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Every invalid value becomes -1; for example, 5 on a three-track list becomes -1, so the
        // current index never points past the items.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 guard keeps a stray -1 argument from matching while no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches rather than equals and returns the first hit, so duplicate
            // tracks resolve to the earliest position.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument never matches because
            // String.equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, though perhaps another copy of it. */
    public boolean isSameAs(Playlist other) {
        // Requires a non-null id on this side, so two playlists without ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            // Compares tracks pairwise in play order, so the same tracks in a different shuffle
            // count as different.
            if (!items.get(order.get(i)).matches(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Plays the tracks in a new random order. */
    public void shuffle() {
        // Permutes only the order list; the items and the current index are untouched, so the next
        // advance continues from the current track's new place in the order.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ends is repeated
     * in ONE_TRACK mode, and past the last one playback stops (-1) unless all tracks repeat; the
     * user's next always wraps around.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a natural end repeats one track; a MANUAL next still moves on, even in ONE_TRACK
        // mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // indexOf gives -1 when no track is current, so position becomes 0 and play starts at the
        // first entry in the order. Example: order [2,0,1] with current 0 gives position 2, and
        // the next track is item 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // At the end of the order a finished track stops playback unless ALL_TRACKS is set,
            // and the current index is left unchanged. A MANUAL next, or ALL_TRACKS, wraps to
            // position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping around, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, indexOf gives -1 and position -2, which falls to the last entry,
        // as does stepping back from the first. Example: order [2,0,1] with current 2 gives
        // position -1, and the previous track is item 1.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    /** Builds a screen's playlist from its four resource arrays. */
    public static class PlaylistBuilder {
        public String folder;
        public String playlistId;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // May be called more than once; each call appends to the same list, so several array
            // sets end up in one playlist.
            addItems(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
            return this;
        }

        public Playlist build() {
            // Hands over a copy, so a later withResources call on this builder does not change
            // playlists already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffle is applied once here while the current index is still -1, so the first
            // advance plays the first entry of the shuffled order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // The files array sets the count. Shorter titles, descriptions or types are padded with
        // empty strings by at, and entries beyond the files are dropped.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
        }
    }

    private static String at(String[] values, int index) {
        return index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist from the four arrays, replacing each remote playlist entry (an .m3u or
     * .pls file on the web) by the tracks that it lists. It runs on the manager's worker thread
     * and can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String creator;
        public String link;
        private final String id;
        private final String folder;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because the worker thread writes them while other threads poll
         * them or set cancelled.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Both flags are set before any download, so a poller sees the work as started and
            // running; running is cleared in finally, even on failure or cancel.
            started = true;
            running = true;
            List<AudioItem> entries = new ArrayList<>();
            addItems(entries, files, titles, descriptions, types);
            try {
                for (AudioItem entry : entries) {
                    // Cancellation is checked only between entries, so a fetch already in progress
                    // finishes before the loop notices.
                    if (cancelled) {
                        return this;
                    }
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        // A remote list is replaced in place by its entries, keeping its position
                        // among the other tracks.
                        items.addAll(fetch(entry.uri));
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch marks the whole expansion failed, so build returns null instead
                // of a partial playlist.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded playlist, or null when a remote playlist could not be read or it was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // Copies the items so the playlist does not share the expander's list. The modes keep
            // the Playlist defaults (AUTOMATIC, SEQUENTIAL, OFF), and title stays null.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.creator = creator;
            playlist.link = link;
            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag; addTracks sees it before its next entry, and build then returns
            // null.
            cancelled = true;
        }

        /**
         * Reads an .m3u or .pls playlist. An entry of unknown length (an m3u duration of -1, or a
         * pls length of -1) is a live stream.
         */
        private static List<AudioItem> fetch(String address) throws IOException {
            // The connection is always disconnected in finally, including after a non-200 reply or
            // a read error.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            List<AudioItem> entries = new ArrayList<>();
            try {
                // Any reply other than 200 throws, which addTracks turns into a failed expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                // title and live carry one #EXTINF line over to the next path line and are reset
                // after it, so they apply to exactly one m3u entry.
                String title = "";
                boolean live = false;
                List<String> plsTitles = new ArrayList<>();
                List<String> plsLengths = new ArrayList<>();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The duration is the text between the 8-character "#EXTINF:" prefix and
                        // the comma, and a leading minus marks a live stream. For example,
                        // "#EXTINF:-1,Radio" gives live true and the title "Radio".
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        entries.add(new AudioItem(line.substring(line.indexOf('=') + 1), "", "", AudioItem.Type.FILE));
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        plsTitles.add(line.substring(line.indexOf('=') + 1));
                    } else if (line.matches("(?i)length\\d+=.*")) {
                        plsLengths.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("\\w+=.*")) {
                        // Without a preceding #EXTINF title, the path itself becomes the title.
                        entries.add(new AudioItem(line, title.length() > 0 ? title : line, "",
                                live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                        title = "";
                        live = false;
                    }
                }
                // pls titles and lengths are paired with entries by list position, not by their
                // number, and only as far as both lists reach.
                for (int i = 0; i < entries.size() && i < plsTitles.size(); i++) {
                    entries.get(i).title = plsTitles.get(i);
                }
                for (int i = 0; i < entries.size() && i < plsLengths.size(); i++) {
                    // A negative length, such as Length1=-1, marks that entry as a live stream.
                    if (plsLengths.get(i).startsWith("-")) {
                        entries.get(i).type = AudioItem.Type.STREAM;
                    }
                }
                return entries;
            } finally {
                connection.disconnect();
            }
        }
    }

    /** Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back. */
    public static class PlaylistStore {

        public enum FileState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load or save. */
        public volatile FileState state = FileState.IDLE;
        /** when the loaded playlist was saved, in milliseconds since the epoch */
        public long timestamp;
        /**
         * save writes playlist, and toPlaylist builds a new Playlist from json, which only a
         * successful load sets.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = FileState.LOADING;
            // getFileStreamPath resolves the name inside the app's private files directory.
            InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
                // The cancel flag is checked after every line, so a cancel from another thread
                // stops the read early and leaves json and timestamp as they were.
                for (String line = reader.readLine(); line != null && state != FileState.CANCELLED; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                // A cancelled load returns quietly with state CANCELLED and no exception, so
                // callers must check isCancelled.
                if (state == FileState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp goes through the JSONException path and is
                // rejected as not a saved playlist.
                timestamp = json.getLong("timestamp");
                state = FileState.LOADED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException("not a saved playlist: " + fileName, e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = FileState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // Wall-clock save time, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value leaves the key out, so toPlaylist reads missing
                // fields back with optString defaults of null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("creator", playlist.creator);
                out.put("link", playlist.link);
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The current index and the order come straight from the private fields, so the
                // current track and the shuffled order survive a reload.
                out.put("currentIndex", playlist.currentIndex);
                out.put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // FileOutputStream truncates any earlier file of the same name in the app's
                // private files.
                OutputStream stream = new FileOutputStream(context.getFileStreamPath(fileName));
                try {
                    stream.write(out.toString().getBytes(UTF_8));
                } finally {
                    stream.close();
                }
                state = FileState.SAVED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("playlist not saved: " + fileName, e);
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // The tracks array and each track's type are required. A missing uri, title or
                // description reads back as an empty string, and a missing artist, album or year
                // as null.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.creator = json.optString("creator", null);
                loaded.link = json.optString("link", null);
                // Mode names must match the enum constants exactly; otherwise the same
                // IllegalArgumentException path rejects the file.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // A saved order is used only when its length equals the track count; otherwise the
                // identity order from the constructor stays.
                if (order.length() == items.size()) {
                    loaded.order.clear();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order.add(order.getInt(i));
                    }
                }
                // Goes through setCurrentIndex, so a saved index outside the loaded tracks becomes
                // -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a saved playlist", e);
            }
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }
    }
}
