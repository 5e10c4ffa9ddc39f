package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/**
 * Where an album's PlaylistManager stands with its playlist. The managers store its name in their
 * shared preferences under "STATUS" and send it in their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Also what named gives for a name that is no status.
     */
    UNKNOWN,
    LOADING,
    /** Loaded from a saved file young enough to use. */
    FRESH,
    /** The saved file is older than the caller allows; nothing was loaded. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING;

    /** The status of this name, or UNKNOWN for a name that is none (another app may send one). */
    static PlaylistStatus named(final String name) {
        // The name must match exactly, case included; null matches none and gives UNKNOWN.
        for (final PlaylistStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
