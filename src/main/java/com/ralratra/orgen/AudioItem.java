/*
 * Holds a track's metadata, url and type, and passes between components as a Parcelable. Equality
 * compares every field, but the hash uses only the url, which is enough because equal items share
 * a url.
 */
package com.ralratra.orgen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file, a remote file, a live stream, or a playlist file not yet
 * expanded.
 */
public class AudioItem implements Parcelable {

    enum Type {
        FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared by every caller of empty(); it has a null url and type FILE.
     */
    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String artist;
    String album;
    String year;
    String url;
    String description;
    Type type = Type.FILE;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no item; its url is null.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe equality: two nulls are the same, but a null and a non-null are not.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Trims the url and drops one trailing slash.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    /**
     * A url without a scheme names a file bundled in the playlist's asset folder.
     */
    boolean isAsset() {
        return hasUrl() && !url.contains("://");
    }

    boolean isCacheable() {
        // Only plain files over http or https can be downloaded into the cache; streams, playlists
        // and assets cannot.
        return type == Type.FILE && hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return Utils.equal(title, item.title) && Utils.equal(artist, item.artist)
                && Utils.equal(album, item.album) && Utils.equal(year, item.year)
                && Utils.equal(url, item.url) && Utils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        // Every item without a url hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        // The type is written as its name. The fields go in the same order CREATOR reads them
        // back, so changing one order without the other mixes up the fields.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            // valueOf throws on a name that is not a Type.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
