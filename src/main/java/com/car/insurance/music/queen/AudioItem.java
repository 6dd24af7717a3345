/*
 * Describes a track and classifies it by its uri: isAsset, isDownloadable and isShareable read the
 * form of the string, while matches and areSame compare tracks by uri and title alone. The parcel
 * methods move every field in a fixed order, so an item can travel in intents and bundles. The
 * shared empty item stands in wherever no track is set.
 */
package com.car.insurance.music.queen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a sound bundled under the playlist's asset folder, a file, a web URL,
 * or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as the playlist's track types array names it. */
    public enum Type {
        /** a sound to play whole: an asset, a file or a web URL */
        FILE,
        /** a live stream, such as a radio station */
        STREAM,
        /** a remote playlist whose entries the playlist manager expands into tracks */
        PLAYLIST;

        /**
         * Only STREAM counts as live; FILE and PLAYLIST do not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "stream" and "playlist" name those kinds; any other name is a file. */
        public static Type fromName(String name) {
            if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return FILE;
        }
    }

    /**
     * One instance is shared by every caller of empty(); its fields are public and mutable, so
     * changing one changes it for all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A plain path, such as "a.mp3", names a sound under the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** Web tracks can be downloaded into the cache. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A web address can be shared with the track's title. */
    public boolean isShareable() {
        return isDownloadable();
    }

    /** The same track: the same address and title. */
    public boolean matches(AudioItem other) {
        // Description, type, artist, album and year are ignored; two null uris or two null titles
        // count as equal.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are the same, but a null and an item are not, whichever side the null is on.
        return first == second || (first != null && first.matches(second));
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel exactly, because parcels are read back by
        // position; type is written as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order; an
            // unknown type name would make valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
