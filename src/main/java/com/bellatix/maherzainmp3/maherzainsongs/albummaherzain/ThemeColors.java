package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;

/** The app's theme colour and its label. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The theme's primary colour. */
    public static int getDefault(final Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** A colour's label, as #RRGGBB. */
    public static String getLabel(final Context context, final int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
