package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and theme references read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme gives the attribute, 0 when it gives none. */
    public static int getAttrColor(final Context context, final int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(final Context context, final int attr, final int fallback) {
        // Read through the context's theme. The array is recycled in the finally and must not be
        // used after that.
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // For a colour state list this gives its default colour.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The resource (a style, for a theme reference) that the theme gives the attribute, or 0. */
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Follows references to the final resource; an attribute the theme lacks gives 0, which is
        // never a valid resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the given style on top of the context's own theme. */
    public static Context getThemeStyle(final Context context, final int styleResId) {
        // A new wrapper on each call; the style's attributes override those of the base theme.
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The style's primary text colour. */
    public static int getPrimaryColor(final Context style) {
        return getAttrColor(style, android.R.attr.textColorPrimary);
    }

    /** The style's secondary text colour, or the active colour when it has none. */
    public static int getSecondaryColor(final Context style, final int activeColor) {
        // activeColor is used only when the style has no textColorSecondary.
        return getAttrColor(style, android.R.attr.textColorSecondary, activeColor);
    }
}
