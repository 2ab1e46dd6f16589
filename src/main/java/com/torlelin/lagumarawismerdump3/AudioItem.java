/*
 * A playlist track with its source kind and text fields, passed between components as a
 * Parcelable. The source decides what can be shared, downloaded or opened from assets, and
 * isSameTrack compares tracks by source, URL and title.
 */
package com.torlelin.lagumarawismerdump3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names match the track types of the playlist arrays. */
    public enum Source {
        ASSET, FILE, STREAM;

        /** A live stream, which has no end and cannot be downloaded. */
        public boolean isStream() {
            return this == STREAM;
        }

        static Source of(String type) {
            // Trims and upper-cases before valueOf, so " stream " maps to STREAM; an unknown type
            // throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }

        String type() {
            // The reverse of of(): STREAM gives "stream".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Its url and title are null, so isSameTrack matches it only with an ASSET item whose url and
     * title are also null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title, description, url, album, artist, year;
    public final Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The "no track" item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for an item on the web (file or stream), whose address can be shared. */
    public boolean isShareable() {
        return source != Source.ASSET;
    }

    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameTrackAs(AudioItem other) {
        // Album, artist, year and description are ignored, and Objects.equals lets two null URLs
        // match.
        return other != null && source == other.source
                && Objects.equals(url, other.url) && Objects.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // a == b makes two nulls the same track; a null a with a non-null b is not.
        return a == b || (a != null && a.isSameTrackAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The source goes first because the constructor needs it; createFromParcel must read
        // source, url, title, description, album, artist and year in exactly this order.
        out.writeString(source.name());
        for (String s : new String[] { url, title, description, album, artist, year }) {
            out.writeString(s);
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Source source = Source.valueOf(in.readString());
            // Java evaluates arguments left to right, so the three reads fill url, title and
            // description in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), source);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
