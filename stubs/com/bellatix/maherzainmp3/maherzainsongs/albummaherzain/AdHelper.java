package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad, and each call
 * returns at once so that the caller's flow goes on as after an ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would place a banner in the container; the container stays empty. */
    public static void attach(final Activity activity, final LinearLayout container) {
    }

    /** Would reload the banner. */
    public static void refresh() {
    }

    /** Would close the interstitial ad; there is none, so it is finished at once. */
    public static void finishInterstitial() {
    }

    /** Would tell the network that the activity stopped. */
    public static void onActivityStop(final Activity activity) {
    }
}
