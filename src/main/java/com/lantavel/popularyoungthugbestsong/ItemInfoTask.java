/*
 * Reads a remote file's tags with MediaMetadataRetriever off the main thread, and returns a
 * Runnable that hands the result to the listener. The result is a TrackInfo, or null when the
 * source could not be read.
 */
package com.lantavel.popularyoungthugbestsong;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class ItemInfoTask extends TrackInfoTask<String>
{
    private final TrackInfoListener listener;

    public ItemInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            // Passing a header map selects the network form of setDataSource, which takes a URL
            // instead of a local path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = TrackInfo.read(retriever);
            // The file name is the URL's last path segment; for example, a URL ending in
            // /shows/ep1.mp3 gives ep1.mp3.
            info.fileName = Uri.parse(urls[0]).getLastPathSegment();
            info.uri = urls[0];
        } catch (RuntimeException e) {
            // After a failure in setDataSource or TrackInfo.read, info is still null, and the
            // listener receives null.
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the native retriever is freed on both the success and the
                // failure path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The lambda needs an effectively final variable, and info is assigned inside the try.
        final TrackInfo result = info;
        return () -> listener.onTrackInfo(result);
    }
}
