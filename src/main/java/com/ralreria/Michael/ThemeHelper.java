/*
 * Static helpers that read values from a context's theme. Resource ids come from
 * Theme.resolveAttribute, with 0 when the attribute is unset. Colours come from
 * obtainStyledAttributes, with a caller-given or fixed fallback. getThemeAttributes wraps a
 * context so that later lookups through it see an overlaid theme.
 */
package com.ralreria.Michael;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that applies the given theme on top of the context's own.
     */
    static Context getThemeAttributes(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getColor(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    static int getSecondaryTextColor(Context context, int defaultColor) {
        return getThemeColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getThemeColor(Context context, int attr, int defaultColor) {
        // The attribute array has one element, so index 0 below is that attribute; the TypedArray
        // must be recycled, hence the finally.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
