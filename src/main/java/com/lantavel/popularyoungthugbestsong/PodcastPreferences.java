/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
