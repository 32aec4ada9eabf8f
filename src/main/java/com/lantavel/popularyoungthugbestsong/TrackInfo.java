package com.lantavel.popularyoungthugbestsong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; any of them may be null or empty.
 */
public class TrackInfo
{
    public String title, artist, album, year, description;

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
