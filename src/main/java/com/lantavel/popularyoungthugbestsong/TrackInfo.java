/*
 * Holds the text tags of one audio file as nullable strings; the getters turn null into an empty
 * string. read fills what a MediaMetadataRetriever supplies and turns the length into m:ss. The
 * file name, size, address and description are left for package code to set. empty() returns one
 * shared instance with every field null.
 */
package com.lantavel.popularyoungthugbestsong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; any of them may be null or empty.
 */
public class TrackInfo
{
    public String title, artist, album, year, description;
    /** File name, size in bytes, length (m:ss), bitrate (bits/s), publisher and address. */
    String fileName, fileSize, duration, bitrate, publisher, uri;

    /**
     * Its fields stay null, so every getter on it returns an empty string.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** The shared instance for a file without tags; compared by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever gives the length in milliseconds as text, so "215000" becomes "3:35". A
        // missing value leaves duration null, and a non-numeric one throws NumberFormatException.
        info.duration = millis != null ? TimeFormatter.format(Integer.parseInt(millis)) : null;
        // Kept as the retriever's raw text, in bits per second.
        info.bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The publisher is filled from the author tag.
        info.publisher = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        return info;
    }

    /**
     * Null becomes "", so a view can show any tag directly.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    public String getTitle() {
        return text(title);
    }

    public String getArtist() {
        return text(artist);
    }

    public String getAlbum() {
        return text(album);
    }

    public String getYear() {
        return text(year);
    }

    public String getDescription() {
        return text(description);
    }

    public String getFileName() {
        return text(fileName);
    }

    public String getFileSize() {
        return text(fileSize);
    }

    public String getDuration() {
        return text(duration);
    }

    public String getBitrate() {
        return text(bitrate);
    }

    public String getPublisher() {
        return text(publisher);
    }

    public String getUri() {
        return text(uri);
    }
}
