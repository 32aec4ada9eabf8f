/*
 * The location, texts and type are fixed at construction, while artist, album and year start null
 * and are assigned afterwards. Type tokens map text to kinds, falling back to FILE, and the
 * predicates decide how playback and caching treat an item. isSameAs compares type, uri and title
 * only. Parcelable writes all seven fields and CREATOR reads them back in the same order.
 */
package com.lantavel.popularyoungthugbestsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset name in the playlist folder, or a URL), its
 * texts and tags, and its kind.
 */
public class AudioItem implements Parcelable
{
    /** The kinds of track; the token is how the track-types arrays and saved playlists name them. */
    public enum Type {
        ASSET("asset"), FILE("file"), STREAM("stream"), PODCAST("podcast");

        final String token;

        Type(String token) {
            this.token = token;
        }

        /**
         * Only STREAM counts as live; PODCAST does not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or missing token counts as a remote file. */
        static Type fromToken(String token) {
            for (Type type : values()) {
                // Case and surrounding spaces are ignored, so " Stream " gives STREAM; a null
                // token is compared as an empty string.
                if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) return type;
            }
            return FILE;
        }
    }

    /**
     * empty() returns this same object on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be kept in the offline cache. */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /** Remote tracks have an address worth sharing; an asset name means nothing to others. */
    public boolean hasShareableUri() {
        // Also false for a null or empty uri.
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored, so two items with equal type, uri and
        // title count as the same.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by name and is restored with valueOf, so the write order here must
        // match createFromParcel.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title, description and type are read
            // in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            // The tags are read after the constructor, matching their position after the type in
            // writeToParcel.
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
