package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.Context;

/** The app's theme colour and its label. */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The theme's primary colour. */
    public static int getDefault(final Context context) {
        // 0 when the theme has no colorPrimary.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** What a screen shares when no track names itself: the app's label, whatever the colour. */
    public static String getLabel(final Context context, final int color) {
        // The colour is not used; every colour gives the same label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
