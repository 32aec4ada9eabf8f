/*
 * Supplies a single station named after the app's label: the default index is always 0, and
 * getName ignores the id.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.Context;

/**
 * Names the source the screens play from, for share texts that have nothing better: the app
 * itself is the one station.
 */
public final class StationNames
{
    private StationNames() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getName(Context context, int id) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
