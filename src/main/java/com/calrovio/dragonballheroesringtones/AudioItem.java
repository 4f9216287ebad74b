/*
 * Holds one track's url, descriptive text and kind, and carries it between components as a
 * Parcelable. There are two comparisons: equals matches every field, while isSameTrack matches
 * only normalized urls, so a track can be recognized in another playlist whose titles differ.
 */
package com.calrovio.dragonballheroesringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a local or downloadable file, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        ASSET, FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Reads a word of the track types array: "asset", "file" or "stream".
         */
        static Kind fromType(String type) {
            // Trims and upper-cases with Locale.US, so " Stream " reads as STREAM whatever the
            // device language; any other word makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Kind kind;

    public AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    /**
     * Streams have no file of their own, so their address is part of what is shown and shared.
     */
    public boolean showsUrl() {
        return kind.isStream();
    }

    public boolean isDownloadable() {
        return !isAsset() && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Drops surrounding spaces and trailing slashes, so "http://host/a/" and "http://host/a" are
     * the same track.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static AudioItem getEmpty() {
        return new AudioItem("", "", "", Kind.FILE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.areEqual(url, other.url) && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(year, other.year) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Only the url is hashed; items equal under equals share a url, so they share a hash.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the same order that createFromParcel reads, so the two must change together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // The constructor leaves kind null here; it is set last, after album, artist and year,
            // to follow the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
