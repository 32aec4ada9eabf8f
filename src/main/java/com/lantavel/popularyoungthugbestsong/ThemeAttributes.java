/*
 * Static helpers that read attributes from a context's theme and recycle each TypedArray even if
 * reading throws. Each getter has its own fallback when the theme leaves the attribute unset: 0
 * for ids and widths, -1 for getColor, false for the column flag, and the caller's value for
 * secondaryTextColor.
 */
package com.lantavel.popularyoungthugbestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme: the toolbar theme, its colours and the grid settings.
 */
public final class ThemeAttributes
{
    private ThemeAttributes() {
    }

    /** The resource id the attribute points at, or 0 when the theme does not set it. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId holds the final resource rather than an
        // intermediate attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // Attribute lookups on the returned context use the given theme, for example a toolbar
        // theme id from getThemeResourceId.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int primaryTextColor(Context themed) {
        // Returns -1 when unset, like getColor.
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    public static int secondaryTextColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /** The colour of the attribute, or -1 when the theme does not set it. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // The -1 fallback equals the int value of opaque white, 0xFFFFFFFF.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    public static boolean hasFixedColumnWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.fixedColumnWidth });
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** The grid width the theme asks for, in pixels (0 when not set). */
    public static int getGridWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.gridWidth });
        try {
            // The dimension is converted to whole pixels for the screen density.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
