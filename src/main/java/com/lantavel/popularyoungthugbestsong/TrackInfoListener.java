/*
 * Callback for a finished tag lookup; the listener must check for null before reading the result.
 */
package com.lantavel.popularyoungthugbestsong;

/**
 * Receives the result of a tag lookup on the UI thread; null means the lookup failed.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
