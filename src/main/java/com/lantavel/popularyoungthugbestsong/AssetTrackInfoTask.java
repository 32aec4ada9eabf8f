/*
 * Reads an asset's media tags off the UI thread with MediaMetadataRetriever. The TrackInfo, or
 * null on any failure, reaches the listener through the Runnable that doInBackground returns.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, which it closes afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            // The offset and length limit the read to this asset within the descriptor's file,
            // which other assets may share.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = TrackInfo.read(retriever);
            // The size is the asset's byte length as decimal text, e.g. 2048 bytes gives "2048".
            info.fileSize = String.valueOf(file.getLength());
        } catch (RuntimeException e) {
            // Any runtime failure leaves info null, so the listener receives null.
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and failure alike, so the retriever and the descriptor are
                // released in both cases.
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final TrackInfo result = info;
        return () -> listener.onTrackInfo(result);
    }
}
