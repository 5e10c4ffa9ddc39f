package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

/** The commands a player may or may not carry out; ask the player's supports(..) first. */
public final class PlayerFeatures {
    /**
     * Holds only the command enums and is never instantiated.
     */
    private PlayerFeatures() {
    }

    /** Moving within the current track. */
    public enum SeekCommand {
        SEEK_TO
    }
}
