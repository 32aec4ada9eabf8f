/*
 * Checks that ColumnGridLayoutManager changes its span count only after the RecyclerView has been
 * laid out, and that reattaching the view gives the same count again.
 */
package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * The theme asks for 900px over a base of 3 columns: on 1080px, 4 columns of 270 come closest to 300.
     * Attached again, the count is worked out from the base of 3 again, not from the 4.
     */
    @Test
    public void picksTheColumnCountFromTheThemeGridWidthOnceLaidOutAndKeepsItWhenAttachedAgain() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1080, 600));
        // Before the main looper idles, the count is still the base of 3 given to the constructor.
        assertEquals(3, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, manager.getSpanCount());

        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        // Re-adding at the same 1080 by 600 size must give 4 again once the looper idles.
        parent.addView(recycler, new ViewGroup.LayoutParams(1080, 600));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, manager.getSpanCount());
    }
}
