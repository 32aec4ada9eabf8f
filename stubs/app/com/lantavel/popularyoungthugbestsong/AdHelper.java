/*
 * Stand-in for the ad service: the screens call it to fill their banner layout, and it shows no
 * ad, so the banner layout stays empty.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void resume() {
    }
}
