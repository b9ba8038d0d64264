/*
 * Reads colours and theme resource ids through a context's theme, falling back when an attribute
 * is unset. It also wraps a context in another theme for such reads.
 */
package com.ralratra.orgen;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns -1 when the theme does not define the colour.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, -1);
        // The colour is read before recycle, since a recycled TypedArray must not be used again.
        values.recycle();
        return color;
    }

    /**
     * Returns 0 when the attribute names no theme.
     */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With resolveRefs true, a reference is followed, so resourceId is the final theme's
            // id.
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemeOf(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getAccentColor(Context themed) {
        return resolveColor(themed, R.attr.colorAccent);
    }

    /**
     * The fallback is returned when the theme defines no secondary text colour.
     */
    static int getSecondaryColor(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
