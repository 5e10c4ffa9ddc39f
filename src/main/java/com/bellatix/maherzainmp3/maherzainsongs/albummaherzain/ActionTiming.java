package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * When the action waiting on an interstitial ad runs: the values of
 * {@link InterstitialHelperBase#getState()}.
 */
public final class ActionTiming {
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad has been shown. */
    public static final int AFTER_SHOW = 1;
    /** When the screen stops. */
    public static final int AFTER_STOP = 2;
    /** When the screen stops, or else when it is destroyed. */
    public static final int AFTER_STOP_OR_DESTROY = 3;

    /**
     * Only constants live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ActionTiming() {
    }
}
